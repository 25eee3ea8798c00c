/*
 * Gives each OkHttp call a MetricsEventListener when its request tag is a RequestMetrics, and a
 * listener that records nothing for any other or missing tag.
 */
package com.tapsdk.tapad.internal.runtime;

import okhttp3.Call;
import okhttp3.EventListener;

public final class EventListenerFactory implements EventListener.Factory {

    @Override
    public final EventListener create(Call call) {
        Object tag = call.request().tag();
        if (tag instanceof RequestMetrics) {
            return new MetricsEventListener((RequestMetrics) tag);
        }
        return new NoopEventListener();
    }
}
