/*
 * Immutable record of one attempt; what each value of kind means is left to the core that reads
 * it.
 */
package com.tapsdk.tapad.internal.telemetry;

/**
 * Outcome of one HTTP attempt for a batch, handed to the telemetry core to resolve it.
 */
public final class DeliveryResult {
    public final int kind;
    /** -1 when there was no HTTP response. */
    public final int statusCode;
    public final String body;

    public DeliveryResult(int kind, int statusCode, String body) {
        this.kind = kind;
        this.statusCode = statusCode;
        this.body = body;
    }
}
