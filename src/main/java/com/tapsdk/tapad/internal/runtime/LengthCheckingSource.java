package com.tapsdk.tapad.internal.runtime;

import java.io.IOException;

import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;

/**
 * Counts the bytes read from the response body and notifies the call timeout once the body is
 * exhausted or, when length checking is enabled, once the declared content length has been read.
 */
public final class LengthCheckingSource extends ForwardingSource {
    public final boolean checkLength;
    public final ResponseBody body;
    public final CallTimeout tracker;
    public long bytesRead;

    public LengthCheckingSource(BufferedSource delegate, boolean checkLength, ResponseBody body, CallTimeout tracker) {
        super(delegate);
        this.checkLength = checkLength;
        this.body = body;
        this.tracker = tracker;
    }

    @Override
    public final long read(Buffer sink, long byteCount) throws IOException {
        try {
            long read = super.read(sink, byteCount);
            // Only positive reads are counted. -1 marks the end of the body.
            if (read > 0L) {
                bytesRead += read;
            }
            // With checkLength, reaching exactly contentLength counts as done before -1 arrives.
            // An unknown length of -1 never matches, because the count starts at 0.
            if (read == -1L || (checkLength && bytesRead == body.contentLength())) {
                tracker.throwIfTimedOut();
            }
            return read;
        } catch (IOException e) {
            // Read failures go through the tracker, so a timed-out call reports its timeout.
            throw tracker.wrapTimeout(e);
        }
    }

    @Override
    public final void close() throws IOException {
        try {
            super.close();
            tracker.throwIfTimedOut();
        } catch (IOException e) {
            throw tracker.wrapTimeout(e);
        } finally {
            // exit runs in finally, so the timeout is released even when close throws.
            tracker.exit();
        }
    }
}
