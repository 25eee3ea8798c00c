package com.tapsdk.tapad.internal.telemetry;

import androidx.annotation.NonNull;

/**
 * Reports the outcome of a flush for one endpoint.
 */
public interface FlushCallback {
    void onFlushed(@NonNull String endpoint, boolean success);
}
