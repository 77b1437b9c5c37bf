/*
 * Bridges libsignal's progress callback to the project's IoProgressListener. Each call is
 * forwarded with total and transferred unchanged.
 */
package com.quarano.vega.encryption.libsignal;

import com.quarano.vega.utils.IoProgressListener;

import org.whispersystems.libsignal.util.ProgressListener;

public class SignalProgressListenerAdapter implements ProgressListener {

    protected IoProgressListener wrapper;

    public SignalProgressListenerAdapter(IoProgressListener progressListener) {
        wrapper = progressListener;
    }

    @Override
    public void progress(long total, long transferred) {
        // A null listener given to the constructor only fails here, with a NullPointerException,
        // on the first progress report.
        wrapper.progress(total, transferred);
    }
}
