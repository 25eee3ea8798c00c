/*
 * Keyed by token, so a caller can match each receipt to its event.
 */
package com.tapsdk.tapad.internal.telemetry;

import androidx.annotation.NonNull;

/**
 * Reports whether an event carrying a delivery token was queued.
 */
public interface DeliveryReceiptCallback {
    void onReceipt(@NonNull String deliveryToken, boolean queued);
}
