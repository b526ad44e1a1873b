/*
 * Wraps a multipart HTTP entity so that writing its body also reports how many bytes have been
 * written so far. writeTo wraps the destination in a CountingOutputStream, which passes each write
 * through and then calls the ProgressListener given at construction with the running total. Each
 * writeTo call builds a new counter, so counting restarts from zero every time the body is
 * written.
 */
package com.edu.emgs.selfie.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * Custom MultiPartEntity class that adds additional Listener functionality
 */
public class HttpMultiPartEntity extends MultipartEntity {

    /**
     * Reports only after the wrapped write returns, and always reports the running total; for
     * example, writes of 100 and then 50 bytes report 100 and then 150.
     */
    public static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        private long transferred;

        public CountingOutputStream(final OutputStream out,
                                    final ProgressListener listener) {
            super(out);
            this.listener = listener;
            this.transferred = 0;
        }

        @Override
        public void write(final byte[] b, final int off, final int len) throws IOException {
            // Sending the block straight to the wrapped stream avoids FilterOutputStream's default
            // of writing one byte at a time, so a block is reported once rather than once per
            // byte.
            out.write(b, off, len);
            this.transferred += len;
            this.listener.transferred(this.transferred);
        }

        @Override
        public void write(final int b) throws IOException {
            out.write(b);
            this.transferred++;
            this.listener.transferred(this.transferred);
        }
    }

    private final ProgressListener listener;

    public HttpMultiPartEntity(final ProgressListener listener) {
        super();
        this.listener = listener;
    }

    public HttpMultiPartEntity(final HttpMultipartMode mode, final ProgressListener listener) {
        super(mode);
        this.listener = listener;
    }

    public HttpMultiPartEntity(HttpMultipartMode mode, final String boundary, final Charset charset, final ProgressListener listener) {
        super(mode, boundary, charset);
        this.listener = listener;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        // A new counter for each call, so progress is counted per write of the body and is never
        // carried over from an earlier one.
        super.writeTo(new CountingOutputStream(outstream, this.listener));
    }

    /**
     * Receives the cumulative byte count, not the size of the latest write.
     */
    public static interface ProgressListener {
        void transferred(long num);
    }

}
