/*
 * Turns a terminal reason into the ad's outcome by reading the bundle's "outcomes" object.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

import com.tapsdk.tapad.internal.runtime.fallback.FallbackCodec;

import org.json.JSONObject;

/**
 * Settles how a takeover ended: the bundle's outcome table maps the terminal reason to the
 * outcome the ad receives (1 or 3 close it). A reason the table lacks, or an unreadable bundle,
 * is outcome 2, a failed takeover.
 */
public final class FallbackTerminalSettlement {

    private FallbackTerminalSettlement() {
    }

    public static int resolveOutcome(int terminalReason, byte[] bundle) {
        try {
            JSONObject outcomes = FallbackCodec.decode(bundle).optJSONObject("outcomes");
            // The reason is looked up as a decimal string, so REASON_BACK reads key "2"; a missing
            // table, a missing key or a non-integer value gives 2.
            return outcomes == null ? 2 : outcomes.optInt(String.valueOf(terminalReason), 2);
        } catch (RuntimeException e) {
            return 2;
        }
    }
}
