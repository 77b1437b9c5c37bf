/*
 * Player controls and state queries: play, pause, stop, volume, stream type.
 */
package com.quarano.vega.service.audio;

public interface AudioFocusHelperCallback {
    void onPlay();

    void onPause();

    void onStop();

    void setVolume(float val);

    boolean isPlaying();

    int getStreamType();
}
