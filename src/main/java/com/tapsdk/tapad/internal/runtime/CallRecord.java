/*
 * Immutable holder that ties an OkHttp call to its client and RequestMetrics. RequestCallback
 * removes it from pendingCalls by value before delivering a result.
 */
package com.tapsdk.tapad.internal.runtime;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public final class CallRecord {

    public final Call call;

    public final OkHttpClient client;

    public final RequestMetrics metrics;

    public CallRecord(Call call, OkHttpClient client, RequestMetrics metrics) {
        this.call = call;
        this.client = client;
        this.metrics = metrics;
    }
}
