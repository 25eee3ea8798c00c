package com.tapsdk.tapad.internal.oaid;

/**
 * Holds the process-wide OAID provider.
 */
public final class OaidManager {
    public static final OaidProvider provider = new OaidProvider();

    private OaidManager() {
    }
}
