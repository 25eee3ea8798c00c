/*
 * Holds one ad response. The JSON payload, its config, slot id and request time are fixed at
 * construction, while the ready flag, state task and shortcut binding are assigned later.
 */
package com.tapsdk.tapad.internal.runtime;

import com.tapsdk.tapad.internal.shortcut.ShortcutBinding;

import org.json.JSONObject;

public final class AdPayload {
    public final JSONObject payload;
    public final AdConfig adConfig;
    public final String slotId;
    public final long requestTime;
    public boolean ready;
    public FocusFallbackTask adState;
    public ShortcutBinding shortcutBinding;

    public AdPayload(JSONObject payload, AdConfig adConfig, String slotId, long requestTime) {
        this.payload = payload;
        this.adConfig = adConfig;
        this.slotId = slotId;
        this.requestTime = requestTime;
    }
}
