/*
 * Supplies the millisecond time the registry stamps on failures, activations and deliveries.
 */
package com.tapsdk.tapad.internal.runtime.bundle;

public interface Clock {

    long nowMillis();
}
