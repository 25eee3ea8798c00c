/*
 * Single error callback, with a code and a message, that load listeners inherit.
 */
package com.tapsdk.tapad.internal;

/**
 * The failure half every ad load listener shares.
 */
public interface CommonListener {
    void onError(int code, String message);
}
