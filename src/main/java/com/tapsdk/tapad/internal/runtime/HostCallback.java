package com.tapsdk.tapad.internal.runtime;

/**
 * What shows a surface (the ad activity, or an inline host in an app's layout): it hears the
 * surface's events, and is asked to close when the surface is released. The two name sets are
 * the same three calls; each host implements one set, and the other reaches it.
 */
public interface HostCallback {

    default void onRuntimeEvent(String eventType, String payload) {
        onHostEvent(eventType, payload);
    }

    default void onHostEvent(String action, String detail) {
        onRuntimeEvent(action, detail);
    }

    /** Closes the host unless it is already closing. */
    default void closeIfInactive() {
        detach();
    }

    default void detach() {
        closeIfInactive();
    }

    default boolean isClosing() {
        return isDestroyed();
    }

    default boolean isDestroyed() {
        return isClosing();
    }
}
