/*
 * Immutable; retryDelayMs is in milliseconds.
 */
package com.tapsdk.tapad.internal.telemetry;

/**
 * What the core decided after a delivery: 0 to go on with the next batch, or the delay before a
 * retry.
 */
public final class DeliveryPlan {
    public final long retryDelayMs;

    public DeliveryPlan(long retryDelayMs) {
        this.retryDelayMs = retryDelayMs;
    }
}
