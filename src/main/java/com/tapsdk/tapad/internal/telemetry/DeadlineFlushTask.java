/*
 * Timer task for the dispatcher's deadline.
 */
package com.tapsdk.tapad.internal.telemetry;

import androidx.annotation.NonNull;

/**
 * Deadline timer task. It drops the stored future before forcing a flush.
 */
public final class DeadlineFlushTask implements Runnable {
    public final TelemetryDispatcher owner;

    public DeadlineFlushTask(@NonNull TelemetryDispatcher owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        synchronized (owner) {
            // Cleared under the dispatcher's lock before flushing, so this spent future is not
            // taken for a pending deadline.
            owner.deadlineFuture = null;
        }
        owner.flush(true, false);
    }
}
