/*
 * An OkHttp request body that streams a file in 4096-byte reads and calls a listener with the
 * bytes sent and the file length as the write proceeds. The calls are throttled, so the listener
 * fires only after more than 0.5% of the file has gone out since the previous call.
 */
package com.quarano.vega.messenger.uploads;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class ProgressRequestBody extends RequestBody {

    public interface ProgressListener {
        void transferred(long num, long total);
    }

    private final File file;
    private final ProgressListener listener;
    private final String contentType;
    /**
     * For a 1,000,000-byte file, the first 4096-byte read is 0.41% and stays silent; the second
     * brings the count to 8192 bytes, 0.82%, and triggers a call.
     */
    private double statusPostThreshold = 0.005;
    private long previousStatusPost = 0;
    /**
     * Captured once at construction and used both as the total reported to the listener and as the
     * divisor of the threshold check.
     */
    private final long fileLength;

    public ProgressRequestBody(final File file, final String contentType, final ProgressListener listener) {
        this.file = file;
        this.contentType = contentType;
        this.listener = listener;
        this.fileLength = file.length();
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(contentType);
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long uploaded = 0;
        // Reset on each write, so a repeated writeTo starts its throttling from zero.
        previousStatusPost = 0;
        Source source = null;
        try {
            source = Okio.source(file);
            long read;
            while ((read = source.read(sink.buffer(), 4096L)) != -1) {
                uploaded += read;
                // Flushing after each chunk means the counted bytes have been handed on by the
                // sink before they are reported.
                sink.flush();
                // Report progress only after a noticeable share of the file has been sent
                if ((uploaded - previousStatusPost) * 1.0 / fileLength * 1.0 > statusPostThreshold) {
                    previousStatusPost = uploaded;
                    listener.transferred(uploaded, fileLength);
                }
            }
        } finally {
            Util.closeQuietly(source);
        }
    }
}
