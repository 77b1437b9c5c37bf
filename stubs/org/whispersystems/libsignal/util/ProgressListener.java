// Stand-in for the forked libsignal API org.whispersystems.libsignal.util.ProgressListener (not in
// signal-protocol-java 2.8.1): progress of a stream operation.
package org.whispersystems.libsignal.util;

public interface ProgressListener {

    /**
     * @param progress bytes processed so far
     * @param total    bytes expected in all, -1 when unknown
     */
    void progress(long progress, long total);
}
