package com.tapsdk.tapad.internal.runtime;

public interface ResultCallback {
    /**
     * Delivers one surface as the result of an operation.
     */
    void onResult(VoidCallback surface);
}
