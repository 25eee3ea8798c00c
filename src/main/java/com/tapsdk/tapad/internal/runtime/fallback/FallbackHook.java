/*
 * Reports a shown takeover as the ad's impression by sending "onAdShow" with an empty JSON object
 * to the surface through the runtime's surface registry.
 */
package com.tapsdk.tapad.internal.runtime.fallback;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;

/**
 * What a takeover tells the rest of the SDK. Its content on screen is the ad's impression, which
 * the core, failed, can no longer report.
 */
public final class FallbackHook {

    public void onShown(int surfaceId) {
        DirichletRuntime.getInstance().surfaceRegistry.sendEvent(surfaceId, "onAdShow", "{}");
    }
}
