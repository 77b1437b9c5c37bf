/*
 * Hooks a player exposes for play, pause, stop, volume and state queries.
 */
package com.quarano.vega.calls.controls;

public interface AudioFocusHelperCallback {
    int getStreamType();

    void onPlay();

    void onPause();

    void onStop();

    void setVolume(float volume);

    boolean isPlaying();
}
