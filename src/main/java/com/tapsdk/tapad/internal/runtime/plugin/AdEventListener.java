/*
 * Callback for an ad's engine events, each one a type name with JSON data.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

/**
 * Receives the engine's events for an ad (type and JSON data).
 */
public interface AdEventListener {
    void onEvent(String type, String data);
}
