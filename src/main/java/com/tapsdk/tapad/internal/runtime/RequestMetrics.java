/*
 * Timing record for one HTTP call. Start and end fields hold System.nanoTime() stamps, and each
 * duration field holds an elapsed value or -1 while its phase has not been measured.
 * MetricsEventListener fills it from OkHttp events, RequestCallback adds responseTime, and report
 * finishes it once when the call is done. Every field is volatile, so writes made on one thread
 * are visible when another thread reads them.
 */
package com.tapsdk.tapad.internal.runtime;

import java.util.concurrent.atomic.AtomicBoolean;

public final class RequestMetrics {

    /**
     * Makes report's closing step run at most once, even when report is called again or
     * concurrently.
     */
    public final AtomicBoolean reported = new AtomicBoolean(false);

    /**
     * callDuration is measured from this stamp to the callStart event.
     */
    public volatile long enqueueNanos;

    public volatile long callStartNanos;

    public volatile long dnsStartNanos;

    public volatile long connectStartNanos;

    public volatile long secureConnectStartNanos;

    public volatile long requestHeadersStartNanos;

    public volatile long requestHeadersEndNanos;

    public volatile long requestBodyStartNanos;

    public volatile long requestBodyEndNanos;

    public volatile long responseHeadersStartNanos;

    public volatile long responseBodyStartNanos;

    /**
     * -1 marks a duration that was never measured; report and the listener test for values below
     * zero.
     */
    public volatile long callDuration = -1;

    public volatile long dnsDuration = -1;

    public volatile long connectDuration = -1;

    public volatile long secureConnectDuration = -1;

    public volatile long requestHeadersDuration = -1;

    public volatile long requestBodyDuration = -1;

    public volatile long responseWaitDuration = -1;

    public volatile long responseHeadersDuration = -1;

    public volatile long responseBodyDuration = -1;

    public volatile long responseTime = -1;

    public volatile long retryDuration = -1;

    public volatile long totalDuration = -1;

    public volatile long callEndDuration = -1;

    /**
     * Set once a connection has been acquired for the call.
     */
    public volatile boolean connectionAcquired;

    public RequestMetrics(int callId, String source) {
    }

    public final void report(String error) {
        // Runs only once. Closes the duration of the phase that was still open
        // when the call finished; phases that never started stay at -1.
        if (!reported.compareAndSet(false, true)) {
            return;
        }

        long finishedNanos = System.nanoTime();

        // Covers a call that never saw callEnd or callFailed, measuring from the call's start up
        // to report time.
        if (this.callEndDuration < 0) {
            this.callEndDuration = RequestDispatcher.elapsed(this.callStartNanos, finishedNanos);
        }

        // Only the latest phase that started is closed, checked from response headers back to dns.
        // For example, if dns and connect finished and secureConnectStart fired with no end, only
        // secureConnectDuration is set and earlier phases keep their values.
        if (this.responseHeadersStartNanos > 0 && this.responseHeadersDuration < 0) {
            this.responseHeadersDuration = RequestDispatcher.elapsed(this.responseHeadersStartNanos, finishedNanos);
            // The wait is recomputed alongside, from the end of the body or, when no body was
            // sent, from the end of the headers, up to report time.
            long waitStart = this.requestBodyEndNanos > 0 ? this.requestBodyEndNanos : this.requestHeadersEndNanos;
            this.responseWaitDuration = RequestDispatcher.elapsed(waitStart, finishedNanos);
        } else if (this.requestBodyStartNanos > 0 && this.requestBodyDuration < 0) {
            this.requestBodyDuration = RequestDispatcher.elapsed(this.requestBodyStartNanos, finishedNanos);
        } else if (this.requestHeadersStartNanos > 0 && this.requestHeadersDuration < 0) {
            this.requestHeadersDuration = RequestDispatcher.elapsed(this.requestHeadersStartNanos, finishedNanos);
        } else if (this.secureConnectStartNanos > 0 && this.secureConnectDuration < 0) {
            this.secureConnectDuration = RequestDispatcher.elapsed(this.secureConnectStartNanos, finishedNanos);
        } else if (this.connectStartNanos > 0 && this.connectDuration < 0) {
            this.connectDuration = RequestDispatcher.elapsed(this.connectStartNanos, finishedNanos);
        } else if (this.dnsStartNanos > 0 && this.dnsDuration < 0) {
            this.dnsDuration = RequestDispatcher.elapsed(this.dnsStartNanos, finishedNanos);
        }
    }
}
