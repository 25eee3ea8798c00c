/*
 * Immutable holder for one millisecond time value.
 */
package com.tapsdk.tapad.internal.telemetry;

public final class TimestampHolder {
    public final long timeMillis;

    public TimestampHolder(long timeMillis) {
        this.timeMillis = timeMillis;
    }
}
