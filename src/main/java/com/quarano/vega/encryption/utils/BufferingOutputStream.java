/*
 * Collects written bytes in one array of bufferSize + tailSize bytes and forwards them to the
 * wrapped stream in chunks, keeping the latest tailSize bytes back. When a write fills the array,
 * flushBuffer sends all but those tail bytes and slides them to the front. cloneBuffer copies the
 * held-back bytes out, and flush and close forward only what lies before them.
 */
package com.quarano.vega.encryption.utils;

import java.io.IOException;
import java.io.OutputStream;

import org.spongycastle.util.Arrays;

/**
 * This OutputStream stores data in fixed size chunk that could be safely processed.
 */
public class BufferingOutputStream extends OutputStream {

    private final OutputStream out;
    private final byte[] buffer;
    private int bufferOffset;
    private int tailSize;

    public BufferingOutputStream(OutputStream out, int bufferSize, int tailSize) {
        this.tailSize = tailSize;
        this.out = out;
        // The extra tailSize bytes mean a full array leaves exactly bufferSize bytes to send; for
        // example, 16 + 4 gives a 20-byte array.
        this.buffer = new byte[bufferSize + tailSize];
    }

    public void clearBuffer() {
        Arrays.fill(buffer, (byte) 0);
        bufferOffset = 0;
    }

    /**
     * Creates new byte array with data from the tail of the buffer.
     * @return byte array with data from buffer tail
     */
    public byte[] cloneBuffer() {
        // Copies at most tailSize bytes ending at bufferOffset: with tailSize 4 and offset 12 it
        // copies bytes 8 to 11, and with offset 2 just bytes 0 and 1.
        int tailLength = Math.min(bufferOffset, tailSize);
        byte[] tail = new byte[tailLength];
        int startPos = Math.max(bufferOffset - tailSize, 0);
        System.arraycopy(buffer, startPos, tail, 0, tail.length);
        return tail;
    }

    @Override
    public void close() throws IOException {
        flush();
        out.close();
    }

    @Override
    public void flush() throws IOException {
        flushBuffer();
        out.flush();
    }

    /**
     * Flushes buffer content except tailSize bytes.
     * @throws IOException if unable to write
     */
    public void flushBuffer() throws IOException {
        // Fewer bytes than the tail are held, so nothing can be sent yet.
        if (bufferOffset < tailSize) {
            return;
        }
        out.write(buffer, 0, bufferOffset - tailSize);
        // Copies the tail from a snapshot, so after sending 16 of 20 bytes, bytes 16 to 19 become
        // 0 to 3 and writing resumes at offset 4.
        byte[] tail = buffer.clone();
        System.arraycopy(tail, bufferOffset - tailSize, buffer, 0, tailSize);
        bufferOffset = tailSize;
    }

    public int getBufferOffset() {
        return bufferOffset;
    }

    public void setBufferOffset(int bufferOffset) {
        // No bounds check is done; the value must stay within 0 and the array length, or later
        // writes and copies fail.
        this.bufferOffset = bufferOffset;
    }

    @Override
    public void write(int oneByte) throws IOException {
        buffer[bufferOffset++] = (byte) oneByte;
        if (bufferOffset == buffer.length) {
            flushBuffer();
        }
    }

    @Override
    public void write(byte[] buf, int pos, int len) throws IOException {
        // The chunk fits without filling the array. Otherwise the array is filled and flushed
        // again and again until the rest is smaller than the free space; for example, offset 4 of
        // 20 with 40 bytes sends two chunks of 16 and ends at offset 12.
        if (len < buffer.length - bufferOffset) {
            System.arraycopy(buf, pos, buffer, bufferOffset, len);
        }
        else {
            int only = buffer.length - bufferOffset;
            System.arraycopy(buf, pos, buffer, bufferOffset, only);
            bufferOffset += only;
            flushBuffer();

            pos += only;
            len -= only;
            while (len >= buffer.length - bufferOffset) {
                only = buffer.length - bufferOffset;
                System.arraycopy(buf, pos, buffer, bufferOffset, only);
                bufferOffset += only;
                flushBuffer();
                pos += only;
                len -= only;
            }
            if (len <= 0) {
                return;
            }
            System.arraycopy(buf, pos, buffer, bufferOffset, len);
        }
        bufferOffset += len;
    }
}
