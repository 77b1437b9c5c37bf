package com.quarano.vega;

/**
 * Fragments that start their work once the hosting activity has bound VegaService.
 */
public interface AcceptsVegaService {
    void bootstrap(VegaService vegaService);
}
