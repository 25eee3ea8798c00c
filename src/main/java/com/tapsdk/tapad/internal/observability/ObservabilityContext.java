/*
 * Immutable session state set by start: the application context, the telemetry core that events
 * and facts go to, and the media id sent with runtime requests and payload context.
 */
package com.tapsdk.tapad.internal.observability;

import android.content.Context;

import com.tapsdk.tapad.internal.telemetry.TelemetryDispatcher;

public final class ObservabilityContext {
    public final Context context;
    public final TelemetryDispatcher core;
    public final long mediaId;

    public ObservabilityContext(Context context, TelemetryDispatcher core, long mediaId) {
        this.context = context;
        this.core = core;
        this.mediaId = mediaId;
    }
}
