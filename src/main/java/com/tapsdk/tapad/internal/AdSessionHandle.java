/*
 * Lets exposure-tracking code find an ad by its two string identifiers without knowing the ad's
 * concrete type.
 */
package com.tapsdk.tapad.internal;

/**
 * An ad whose exposure is measured: the ad activity knows it by the ad's track id and request
 * uuid.
 */
public interface AdSessionHandle {
    String getTrackId();

    String getRequestUuid();
}
