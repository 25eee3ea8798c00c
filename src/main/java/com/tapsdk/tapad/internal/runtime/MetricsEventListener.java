/*
 * Writes OkHttp call events into a shared RequestMetrics, turning each start/end pair into a phase
 * duration through RequestDispatcher.elapsed. Start events store System.nanoTime() in a start
 * field, and the matching end or failure event measures from it, so each duration depends on its
 * start event having fired first. A phase whose end never arrives keeps its -1 default until
 * RequestMetrics.report closes the latest open phase.
 */
package com.tapsdk.tapad.internal.runtime;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public final class MetricsEventListener extends EventListener {

    public final RequestMetrics metrics;

    public MetricsEventListener(RequestMetrics metrics) {
        this.metrics = metrics;
    }

    @Override
    public final void callStart(Call call) {
        long now = System.nanoTime();
        metrics.callStartNanos = now;
        // callDuration is the wait from enqueue to callStart, not the length of the call itself,
        // which goes to callEndDuration.
        metrics.callDuration = RequestDispatcher.elapsed(metrics.enqueueNanos, now);
    }

    @Override
    public final void callFailed(Call call, IOException ioe) {
        // A failed call still gets callEndDuration, measured the same way as on success, so report
        // leaves it alone.
        metrics.callEndDuration = RequestDispatcher.elapsed(metrics.callStartNanos, System.nanoTime());
    }

    @Override
    public final void callEnd(Call call) {
        metrics.callEndDuration = RequestDispatcher.elapsed(metrics.callStartNanos, System.nanoTime());
    }

    @Override
    public final void dnsStart(Call call, String domainName) {
        metrics.dnsStartNanos = System.nanoTime();
    }

    @Override
    public final void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        metrics.dnsDuration = RequestDispatcher.elapsed(metrics.dnsStartNanos, System.nanoTime());
    }

    @Override
    public final void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        metrics.connectStartNanos = System.nanoTime();
    }

    @Override
    public final void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        metrics.connectDuration = RequestDispatcher.elapsed(metrics.connectStartNanos, System.nanoTime());
    }

    @Override
    public final void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
        // A failed attempt still closes connectDuration. A later attempt's connectStart and
        // connectEnd overwrite both the stamp and the duration.
        metrics.connectDuration = RequestDispatcher.elapsed(metrics.connectStartNanos, System.nanoTime());
    }

    @Override
    public final void secureConnectStart(Call call) {
        metrics.secureConnectStartNanos = System.nanoTime();
    }

    @Override
    public final void secureConnectEnd(Call call, Handshake handshake) {
        metrics.secureConnectDuration = RequestDispatcher.elapsed(metrics.secureConnectStartNanos, System.nanoTime());
    }

    @Override
    public final void connectionAcquired(Call call, Connection connection) {
        // This is only a flag. OkHttp also fires this event for a pooled connection, where no dns
        // or connect events occur.
        metrics.connectionAcquired = true;
    }

    @Override
    public final void requestHeadersStart(Call call) {
        metrics.requestHeadersStartNanos = System.nanoTime();
    }

    @Override
    public final void requestHeadersEnd(Call call, Request request) {
        long now = System.nanoTime();
        // When the request has no body, this stamp is where the server wait begins.
        metrics.requestHeadersEndNanos = now;
        metrics.requestHeadersDuration = RequestDispatcher.elapsed(metrics.requestHeadersStartNanos, now);
    }

    @Override
    public final void requestBodyStart(Call call) {
        metrics.requestBodyStartNanos = System.nanoTime();
    }

    @Override
    public final void requestBodyEnd(Call call, long byteCount) {
        long now = System.nanoTime();
        // When set, this stamp takes precedence over the header end as the start of the server
        // wait.
        metrics.requestBodyEndNanos = now;
        metrics.requestBodyDuration = RequestDispatcher.elapsed(metrics.requestBodyStartNanos, now);
    }

    @Override
    public final void responseHeadersStart(Call call) {
        long now = System.nanoTime();
        metrics.responseHeadersStartNanos = now;
    }

    @Override
    public final void responseHeadersEnd(Call call, Response response) {
        long now = System.nanoTime();
        // The server wait runs from the end of the request body if one was sent, otherwise from
        // the end of the headers. For example, a body ending at 1,000,000 ns means the wait is
        // measured from 1,000,000 and not from the earlier header end.
        long waitStart = metrics.requestBodyEndNanos > 0
                ? metrics.requestBodyEndNanos
                : metrics.requestHeadersEndNanos;
        metrics.responseWaitDuration = RequestDispatcher.elapsed(waitStart, now);
        metrics.responseHeadersDuration = RequestDispatcher.elapsed(metrics.responseHeadersStartNanos, now);
    }

    @Override
    public final void responseBodyStart(Call call) {
        long now = System.nanoTime();
        metrics.responseBodyStartNanos = now;
    }

    @Override
    public final void responseBodyEnd(Call call, long byteCount) {
        metrics.responseBodyDuration = RequestDispatcher.elapsed(metrics.responseBodyStartNanos, System.nanoTime());
    }
}
