/*
 * Contract for anything that displays a surface: the registry delivers the surface's events to it
 * and asks it to close on release.
 */
package com.tapsdk.tapad.internal.runtime;

/**
 * What shows a surface (the ad activity, or an inline host in an app's layout): it hears the
 * surface's events, and is asked to close when the surface is released.
 */
public interface HostCallback {

    void onRuntimeEvent(String eventType, String payload);

    /** Closes the host unless it is already closing. */
    void closeIfInactive();

    boolean isClosing();
}
