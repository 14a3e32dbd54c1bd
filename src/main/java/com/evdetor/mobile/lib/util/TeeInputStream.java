package com.evdetor.mobile.lib.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Every byte read or skipped from the source is also written to the sink, in the same order.
 */
public class TeeInputStream extends InputStream {

    private InputStream source;
    private OutputStream sink;
    private byte[] skipBuffer;


    public TeeInputStream(InputStream source, OutputStream sink) {
        this.source = source;
        this.sink = sink;
    }

    @Override
    public void close() throws IOException {
        // If source.close throws, the sink is not closed.
        source.close();
        sink.close();
    }

    @Override
    public int read() throws IOException {
        int data = source.read();
        // The end-of-stream value -1 is not written to the sink.
        if(data >= 0) {
            sink.write(data);
        }
        return data;
    }

    @Override
    public long skip(long byteCount) throws IOException {
        if(skipBuffer == null) {
            skipBuffer = new byte[1024];
        }

        // Skipped bytes are still copied to the sink
        long count = byteCount;
        long total = 0;
        while(count > 0) {
            int bulkLen = Math.min(skipBuffer.length, (int)count);
            // Reads in chunks of at most 1024 bytes.
            int bulkRead = source.read(skipBuffer, 0, bulkLen);
            if(bulkRead < 1) break;
            sink.write(skipBuffer, 0, bulkRead);
            total += bulkRead;
            count -= bulkRead;
            // A short read ends the skip, so the return value can be less than byteCount.
            if(bulkRead != bulkLen) {
                count = 0;
            }
        }

        return total;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        int total = source.read(buffer);
        // A result of 0 or -1 writes nothing.
        if(total > 0) {
            sink.write(buffer, 0, total);
        }

        return total;
    }

    @Override
    public int read(byte[] buffer, int offset, int byteCount) throws IOException {
        int total = source.read(buffer, offset, byteCount);
        if(total > 0) {
            sink.write(buffer, offset, total);
        }

        return total;
    }

    @Override
    public int available() throws IOException {
        return source.available();
    }

    /**
     * Bytes already copied to the sink cannot be taken back, so mark and reset are refused.
     */
    @Override
    public void mark(int readLimit) {
        throw new RuntimeException("mark unsupported");
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public synchronized void reset() throws IOException {
        throw new IOException("reset unsupported");
    }
}
