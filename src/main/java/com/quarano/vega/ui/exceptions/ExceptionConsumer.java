/*
 * Deprecated callback that takes an exception to hand on elsewhere.
 */
package com.quarano.vega.ui.exceptions;

@Deprecated
public interface ExceptionConsumer {
    void accept(Exception e);
}
