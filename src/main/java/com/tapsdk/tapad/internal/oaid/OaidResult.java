package com.tapsdk.tapad.internal.oaid;

/**
 * What one OAID lookup found; oaid is "" when the device offered none.
 */
public final class OaidResult {
    public final String oaid;

    public OaidResult(String oaid) {
        this.oaid = oaid;
    }
}
