package com.quarano.vega.chat;

import com.quarano.vega.db.model.MessageEntry;

/**
 * Tap on a location-locked message bubble.
 */
public interface GPSLockClickListener {
    void onGPSLockClick(MessageEntry messageEntry);
}
