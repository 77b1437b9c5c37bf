package com.quarano.vega.utils;

import java.io.IOException;
import java.io.OutputStream;

import org.spongycastle.util.Arrays;

/**
 * Buffers writes to another stream but always holds back the latest keptBuffer bytes. flush and
 * close both leave them unwritten; cloneBuffer returns them.
 */
public class BufferingOutputStream extends OutputStream {

    private final OutputStream other;

    private final byte[] buf;

    private int keptBuffer;

    private int bufferOffset;

    public BufferingOutputStream(OutputStream other, int bufferSize, int keptBuffer) {
        super();
        this.keptBuffer = keptBuffer;
        this.other = other;
        // Capacity is bufferSize plus the held-back tail, so one flush writes up to bufferSize
        // bytes. E.g. 4096 and 16 give a 4112-byte array.
        this.buf = new byte[bufferSize + keptBuffer];
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // if b is too large to fit into the remaining buffer, fill and flush the buffer first
        if (len >= buf.length - bufferOffset) {

            // for what fits copy from b to buf
            int writeOffset = buf.length - bufferOffset;
            System.arraycopy(b, off, buf, bufferOffset, writeOffset);

            // update offset values
            bufferOffset += writeOffset;

            // flush the buffer
            this.flushBuffer();

            // The buffer was full, so after the flush bufferOffset equals keptBuffer and the
            // leftover bytes go after the held-back tail.
            int offset = off + writeOffset;
            int rest = len - writeOffset;

            // while the leftover would fill the buffer, fill and flush it behind the held-back tail
            while (rest >= buf.length - bufferOffset) {
                int chunk = buf.length - bufferOffset;
                System.arraycopy(b, offset, buf, bufferOffset, chunk);
                bufferOffset += chunk;
                this.flushBuffer();
                offset += chunk;
                rest -= chunk;
            }

            // if some bytes are left, then bufferize them into buf
            if (rest > 0) {
                System.arraycopy(b, offset, buf, bufferOffset, rest);
                bufferOffset += rest;
            }

        } else {
            System.arraycopy(b, off, buf, bufferOffset, len);
            bufferOffset += len;
        }
    }

    @Override
    public void write(int b) throws IOException {
        buf[bufferOffset++] = (byte) b;
        // Flushes as soon as the array is full, so the next single-byte write always has room.
        if (bufferOffset == buf.length) {
            this.flushBuffer();
        }
    }

    @Override
    public void flush() throws IOException {
        this.flushBuffer();
        super.flush();
    }

    /**
     * Writes out the buffered data except for the last keptBuffer bytes, which stay in the buffer.
     *
     * @throws IOException on error writing to underlying outputstream
     */
    public void flushBuffer() throws IOException {
        // With fewer than keptBuffer bytes buffered, nothing is written.
        if (bufferOffset < keptBuffer) {
            return;
        }

        other.write(buf, 0, bufferOffset - keptBuffer);

        // Moves the held-back tail to the front. E.g. keptBuffer 16 and bufferOffset 100: 84 bytes
        // are written, and bytes 84..99 move to 0..15.
        byte[] copy = buf.clone();
        System.arraycopy(copy, bufferOffset - keptBuffer, buf, 0, keptBuffer);

        bufferOffset = keptBuffer;
    }

    @Override
    public void close() throws IOException {
        this.flush();
        other.close();
    }

    public void clearBuffer() {
        // Zeroes the whole array, held-back tail included, and starts again at offset 0.
        Arrays.fill(this.buf, (byte) 0);
        this.bufferOffset = 0;
    }

    public byte[] cloneBuffer() {
        // At most keptBuffer of the latest bytes, fewer if less has been buffered.
        byte[] result = new byte[Math.min(bufferOffset, keptBuffer)];
        int start = Math.max(bufferOffset - keptBuffer, 0);
        System.arraycopy(buf, start, result, 0, result.length);
        return result;
    }

    public int getBufferOffset() {
        return bufferOffset;
    }

    public void setBufferOffset(int bufferOffset) {
        this.bufferOffset = bufferOffset;
    }
}
