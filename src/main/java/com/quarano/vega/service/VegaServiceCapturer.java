/*
 * Marker type for clients whose capture keeps NetworkService running.
 */
package com.quarano.vega.service;

public interface VegaServiceCapturer {
}
