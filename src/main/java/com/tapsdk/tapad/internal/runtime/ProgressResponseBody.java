/*
 * Wraps a response body so that its length and media type come from the original while reads go
 * through a replacement source, such as the timeout-aware one from TimeoutInterceptor. Closing
 * uses the inherited ResponseBody behavior, which closes source().
 */
package com.tapsdk.tapad.internal.runtime;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.BufferedSource;

public final class ProgressResponseBody extends ResponseBody {

    public final ResponseBody body;

    public final BufferedSource source;

    public ProgressResponseBody(ResponseBody body, BufferedSource source) {
        this.body = body;
        this.source = source;
    }

    @Override
    public final long contentLength() {
        return this.body.contentLength();
    }

    @Override
    public final MediaType contentType() {
        return this.body.contentType();
    }

    @Override
    public final BufferedSource source() {
        return source;
    }
}
