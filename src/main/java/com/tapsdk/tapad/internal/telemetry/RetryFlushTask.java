/*
 * Timer task for the dispatcher's retry delay.
 */
package com.tapsdk.tapad.internal.telemetry;

import androidx.annotation.NonNull;

/**
 * Retry timer task. It drops the stored future before calling flush(true, true).
 */
public final class RetryFlushTask implements Runnable {
    public final TelemetryDispatcher owner;

    public RetryFlushTask(@NonNull TelemetryDispatcher owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        synchronized (owner) {
            // Cleared under the dispatcher's lock before flushing, so this spent future is not
            // taken for a pending retry.
            owner.retryFuture = null;
        }
        owner.flush(true, true);
    }
}
