package com.tapsdk.tapad.internal.runtime;

/**
 * Receives a single integer error code.
 */
public interface ErrorCodeListener {
    void onCode(int errorCode);
}
