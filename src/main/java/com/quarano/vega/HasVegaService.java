package com.quarano.vega;

/**
 * Implemented by activities that bind VegaService; their fragments read it through getActivity().
 * Returns null while the service is not bound.
 */
public interface HasVegaService {
    VegaService getVegaService();
}
