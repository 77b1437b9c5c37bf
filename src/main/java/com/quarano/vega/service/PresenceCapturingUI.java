/*
 * Marker type for UIs whose capture keeps presence online.
 */
package com.quarano.vega.service;

public interface PresenceCapturingUI {
}
