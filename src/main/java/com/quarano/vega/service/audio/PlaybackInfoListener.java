/*
 * Receives playback state changes and pauses; completion handling is optional and does nothing by
 * default.
 */
package com.quarano.vega.service.audio;

import android.support.v4.media.session.PlaybackStateCompat;

public abstract class PlaybackInfoListener {
    public void onPlaybackCompleted() {
    }

    public abstract void onPlaybackStateChange(PlaybackStateCompat state);

    public abstract void onPlaybackPaused();
}
