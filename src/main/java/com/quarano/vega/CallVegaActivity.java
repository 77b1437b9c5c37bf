package com.quarano.vega;

/**
 * Common base of the call screens (direct and group calls). Everything they share, the bound
 * VegaService and its callbacks, comes from VegaActivity; each screen sets its own window flags
 * for showing over the lock screen.
 */
public abstract class CallVegaActivity extends VegaActivity {
}
