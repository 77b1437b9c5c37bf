/*
 * Enumerates eight message action constants with no behavior of their own.
 */
package com.quarano.vega.messenger;

public enum MessageActionEnum {
    COPY,
    DELETE,
    DELETE_BOTH,
    FORWARD,
    SHARE,
    INFO,
    UPDATE_LAST_ACTION,
    REPLY
}
