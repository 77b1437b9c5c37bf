// Stand-in for ExoPlayer 2.8's com.google.android.exoplayer2.SimpleExoPlayer (that API is not served): a player
// that keeps its state and renders nothing.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.ExtractorMediaSource;

public class SimpleExoPlayer {

    private ExtractorMediaSource mediaSource;
    private boolean playWhenReady;
    private boolean released;

    SimpleExoPlayer() {
    }

    public synchronized void prepare(ExtractorMediaSource mediaSource) {
        if (!released) {
            this.mediaSource = mediaSource;
        }
    }

    public synchronized boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    /** Drops the prepared media; prepare has to be called again to play. */
    public synchronized void stop() {
        mediaSource = null;
    }

    public synchronized void release() {
        mediaSource = null;
        released = true;
    }
}
