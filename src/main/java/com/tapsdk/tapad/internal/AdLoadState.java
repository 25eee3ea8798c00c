/*
 * Atomic holder of a load's progress that several threads share.
 */
package com.tapsdk.tapad.internal;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Where an ad load stands: 0 idle, 1 requested from the core, 3 failed. Only the move from 0 to 1
 * sends the request, so it is sent once.
 */
public final class AdLoadState {
    public final AtomicInteger state = new AtomicInteger(0);

    public int getState() {
        return state.get();
    }

    /** Marks the load failed and returns the state it was in, so only the first failure counts. */
    public int markFailed() {
        // getAndSet returns the previous value, so a caller that gets back anything but 3 knows
        // its failure is the first one recorded.
        return state.getAndSet(3);
    }
}
