package com.quarano.vega.utils;

/**
 * Adds a fixed offset to each progress report before passing it on, so several transfers can be
 * shown as one running total. With a null listener it only records progress.
 */
public class CumulativeProgressListener implements IoProgressListener {

    private IoProgressListener listener;
    private long progressOffset = 0;
    private long latestProgress = 0;

    public CumulativeProgressListener(IoProgressListener listener) {
        this.listener = listener;
    }

    public CumulativeProgressListener(IoProgressListener listener, long progressOffset) {
        this.listener = listener;
        this.progressOffset = progressOffset;
    }

    public long getLatestProgress() {
        return latestProgress;
    }

    @Override
    public void progress(long transferred, long total) {

        this.latestProgress = transferred;

        if (listener != null) {
            listener.progress(this.progressOffset + transferred, total);
        }

    }

    /**
     * Adds the last raw value to the offset. E.g. part one ends at
     * 500, then part two reporting 200 is passed on as 700.
     */
    public void setLatestProgressAsOffset() {
        this.progressOffset += latestProgress;
    }
}
