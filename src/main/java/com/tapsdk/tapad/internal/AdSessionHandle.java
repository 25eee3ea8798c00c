package com.tapsdk.tapad.internal;

/**
 * An ad whose exposure is measured: the ad activity knows it by its session key and target,
 * which are the ad's track id and request uuid.
 */
public interface AdSessionHandle {
    String getTrackId();

    String getRequestUuid();

    default String getSessionKey() {
        return getTrackId();
    }

    default String getSessionTarget() {
        return getRequestUuid();
    }
}
