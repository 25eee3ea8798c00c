package com.tapsdk.tapad.internal;

/**
 * What the splash's fallback view reports to its controller: the image shows, then the ad's time
 * is over, which ends it.
 */
public final class SplashFallbackListener {
    public final SplashAdController controller;

    public SplashFallbackListener(SplashAdController controller) {
        this.controller = controller;
    }

    public void onShow() {
        controller.onEvent("onAdShow", "{}");
    }

    public void onTimeOver() {
        controller.onEvent("onAdTimeOver", "{}");
        controller.destroy();
    }
}
