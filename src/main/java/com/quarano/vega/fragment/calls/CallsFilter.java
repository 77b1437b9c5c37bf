package com.quarano.vega.fragment.calls;

/**
 * Filter choices for the call list. The order of constants fixes their ordinal values.
 */
public enum CallsFilter {
    // all Calls
    ALL,
    // missed calls
    MISSED,
    // received calls
    INCOMING,
    // dialed calls
    OUTGOING
}
