/*
 * Wraps a progress listener and replaces the reported total with a length fixed at construction.
 * This way, sources that report an unknown total such as -1 still give the delegate a real one.
 */
package com.quarano.vega.utils;

public class PresetLengthProgressListener implements IoProgressListener {
// ------------------------------ FIELDS ------------------------------

    private IoProgressListener delegate;
    private long               presetLength;

// --------------------------- CONSTRUCTORS ---------------------------

    public PresetLengthProgressListener(IoProgressListener delegate, long presetLength) {
        this.delegate = delegate;
        this.presetLength = presetLength;
    }

// --------------------- Interface IoProgressListener ---------------------

    @Override
    public void progress(long bytesProgress, long bytesTotal) {
        // The incoming total is ignored; delegate must be non-null.
        delegate.progress(bytesProgress, presetLength);
    }
}
