/*
 * Completes an OkHttp call for RequestDispatcher by turning success or failure into a single
 * deliverResult call. That call carries a status, the HTTP code, the Location header, the body
 * bytes and the call's metrics. For a positive callId the result is delivered only if this
 * callback's own CallRecord can still be removed from pendingCalls; otherwise it is dropped
 * silently. On every path the client from callRecord goes back through releaseClient.
 */
package com.tapsdk.tapad.internal.runtime;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public final class RequestCallback implements Callback {

    public final RequestDispatcher dispatcher;

    public final Request request;

    public final int callId;

    public final CallRecord callRecord;

    public final RequestMetrics metrics;

    public RequestCallback(RequestDispatcher dispatcher,
                           Request request,
                           int callId,
                           CallRecord callRecord,
                           RequestMetrics metrics) {
        this.dispatcher = dispatcher;
        this.request = request;
        this.callId = callId;
        this.callRecord = callRecord;
        this.metrics = metrics;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        try {
            // Calls with a positive id are delivered only while still registered.
            if (this.callId > 0 && (this.callRecord == null
                    || !this.dispatcher.pendingCalls.remove(Integer.valueOf(this.callId), this.callRecord))) {
                return;
            }
            // errorCode derives the status from the exception and the call's cancelled state. The
            // HTTP code is 0 and the body is empty because no response arrived.
            int statusCode = RequestDispatcher.errorCode(e, call.isCanceled());
            this.dispatcher.deliverResult(
                    this.callId,
                    statusCode,
                    0,
                    "",
                    new byte[0],
                    this.metrics,
                    e.getMessage()
            );
        } finally {
            this.dispatcher.releaseClient(this.callRecord != null ? this.callRecord.client : null);
        }
    }

    @Override
    public final void onResponse(Call call, Response response) {
        try {
            int code = response.code();
            // A call with an id of 0 or below gets no result on success, only a closed response
            // and a released client. In onFailure such calls are still delivered.
            if (this.callId <= 0) {
                return;
            }

            byte[] body;
            long bodyReadStart = System.nanoTime();
            // The whole body is read before the pendingCalls check, so responseTime is recorded
            // even when the result is then dropped.
            body = response.body() == null ? new byte[0] : response.body().bytes();
            long bodyReadEnd = System.nanoTime();
            this.metrics.responseTime = RequestDispatcher.elapsed(bodyReadStart, bodyReadEnd);

            // The removal check comes after the body read, so a call removed from pendingCalls
            // while its body was streaming is dropped and not delivered.
            if (this.callId > 0 && (this.callRecord == null
                    || !this.dispatcher.pendingCalls.remove(Integer.valueOf(this.callId), this.callRecord))) {
                return;
            }

            // Success uses STATUS_RESPONSE with the real HTTP code, and Location becomes an empty
            // string when the header is absent.
            this.dispatcher.deliverResult(
                    this.callId,
                    RequestDispatcher.STATUS_RESPONSE,
                    code,
                    response.header("Location", ""),
                    body,
                    this.metrics,
                    null
            );
        } catch (IOException e) {
            // A failure while reading the body is handled like a transport failure, with the same
            // pendingCalls check and errorCode mapping.
            if (this.callId > 0 && (this.callRecord == null
                    || !this.dispatcher.pendingCalls.remove(Integer.valueOf(this.callId), this.callRecord))) {
                return;
            }
            int statusCode = RequestDispatcher.errorCode(e, call.isCanceled());

            this.dispatcher.deliverResult(
                    this.callId,
                    statusCode,
                    0,
                    "",
                    new byte[0],
                    this.metrics,
                    e.getMessage()
            );
        } finally {
            // Closing here covers every exit, including the early return for non-positive ids.
            response.close();
            this.dispatcher.releaseClient(this.callRecord != null ? this.callRecord.client : null);
        }
    }
}
