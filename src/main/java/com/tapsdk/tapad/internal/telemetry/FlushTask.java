/*
 * A Runnable that runs one delivery pass for a TelemetryDispatcher and then updates the
 * dispatcher's flush state. The flags flushing, paused, flushPending and forcePending are shared
 * with the dispatcher and are changed here only while holding the owner's monitor. A positive wait
 * from deliverBatches pauses the dispatcher and schedules a retry after that delay. Otherwise any
 * flush requested during the pass is started.
 */
package com.tapsdk.tapad.internal.telemetry;

import androidx.annotation.NonNull;

public final class FlushTask implements Runnable {
    public final TelemetryDispatcher owner;
    public final boolean forceFlush;

    public FlushTask(@NonNull TelemetryDispatcher owner, boolean forceFlush) {
        this.owner = owner;
        this.forceFlush = forceFlush;
    }

    @Override
    public void run() {
        long waitMs;
        try {
            waitMs = TelemetryDispatcher.deliverBatches(owner, forceFlush);
        } catch (Throwable e) {
            // On failure all four flags are cleared so a stale flushing flag cannot block later
            // flushes; the error is then rethrown.
            synchronized (owner) {
                owner.flushing = false;
                owner.paused = false;
                owner.flushPending = false;
                owner.forcePending = false;
            }
            throw e;
        }
        boolean flushRequested;
        boolean forceRequested;
        synchronized (owner) {
            owner.flushing = false;
            owner.paused = waitMs > 0L;
            // Pending requests are read and cleared in the same locked block, so a request that
            // arrived during delivery is handed on once.
            flushRequested = owner.flushPending;
            forceRequested = owner.forcePending;
            owner.flushPending = false;
            owner.forcePending = false;
        }
        if (waitMs > 0L) {
            owner.cancelDeadline();
            // a positive result is the delay before the next attempt
            TelemetryDispatcher.scheduleRetry(owner, waitMs);
        } else {
            // A zero or negative wait means no retry is needed, so any scheduled retry is dropped.
            owner.cancelRetry();
            if (flushRequested) owner.flush(forceRequested, false);
        }
    }
}
