/*
 * Enters a CallTimeout before the chain proceeds; when it fires, it cancels the call. When there
 * is no body to stream, the timeout is checked and exited before the response is returned.
 * Otherwise the body is rebuilt around a LengthCheckingSource that receives the timeout, so the
 * deadline stays armed while the caller reads. Any failure before the rebuilt response is returned
 * exits the timeout, and an IO failure becomes a timeout exception when the deadline had already
 * passed.
 */
package com.tapsdk.tapad.internal.runtime;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;
import okio.Okio;

/**
 * Interceptor that applies one timeout to the call and to the reading of the response body.
 */
public final class TimeoutInterceptor implements Interceptor {

    public final long timeoutDuration;

    public final TimeUnit timeoutUnit;

    public TimeoutInterceptor(long timeoutDuration, TimeUnit timeoutUnit) {
        this.timeoutDuration = timeoutDuration;
        this.timeoutUnit = timeoutUnit;
    }

    @Override
    public final Response intercept(Chain chain) throws IOException {
        Call call = chain.call();
        final CallTimeout callTimeout = new CallTimeout(call);

        callTimeout.timeout(this.timeoutDuration, this.timeoutUnit);

        callTimeout.enter();

        try {
            Request request = chain.request();
            Response response = null;
            try {
                response = chain.proceed(request);

                ResponseBody body = response.body();

                Protocol protocol = response.protocol();
                boolean isHttp1 = protocol == Protocol.HTTP_1_0 || protocol == Protocol.HTTP_1_1;

                // A missing body, or an HTTP/1.x body with a declared length of 0, ends the
                // timeout here, which throws if the timeout already fired.
                if (body == null || (isHttp1 && body.contentLength() == 0)) {
                    callTimeout.throwIfTimedOut();
                    callTimeout.exit();
                    return response;
                }

                BufferedSource source = Okio.buffer(new LengthCheckingSource(
                        body.source(),
                        isHttp1,
                        body,
                        callTimeout
                ));
                // The timeout is not exited here; it keeps running while the body is read.
                return response.newBuilder()
                        .body(new ProgressResponseBody(body, source))
                        .build();
            } catch (IOException e) {
                // wrapTimeout exits the timeout. If it had fired, it replaces e with a timeout
                // exception that has e as its cause, and the outer catch then calls exit again.
                throw callTimeout.wrapTimeout(e);
            }
        } catch (Throwable e) {
            // Any throwable, including one from throwIfTimedOut or wrapTimeout, exits the timeout
            // before it is rethrown, so a failed intercept does not leave the timeout armed.
            callTimeout.exit();
            throw e;
        }
    }
}
