package com.tapsdk.tapad.internal.runtime;

/**
 * Immutable snapshot of the data collection flag and the collection config.
 */
public final class ConsentState {
    /**
     * Once true, ConsentManager.apply never sets it back to false.
     */
    public final boolean enabled;
    public final CollectionConfig settings;

    public ConsentState(boolean enabled, CollectionConfig settings) {
        this.enabled = enabled;
        this.settings = settings;
    }
}
