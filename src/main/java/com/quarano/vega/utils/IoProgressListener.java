/*
 * Progress callback with done and total counts, implemented by FilterByStepProgressListener.
 */
package com.quarano.vega.utils;

public interface IoProgressListener {
    void progress(long progress, long total);
}
