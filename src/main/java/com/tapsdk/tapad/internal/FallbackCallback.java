/*
 * Routes the fallback view's two lifecycle moments to the interstitial: showing dispatches
 * onAdShow, and closing goes through the ad's reportClose.
 */
package com.tapsdk.tapad.internal;

/**
 * What the interstitial's fallback view reports to its ad: it is shown, then closed.
 */
public final class FallbackCallback {
    public final InterstitialAdImpl ad;

    public FallbackCallback(InterstitialAdImpl ad) {
        this.ad = ad;
    }

    public void onShow() {
        ad.dispatchAdEvent("onAdShow");
    }

    public void onClose() {
        ad.reportClose();
    }
}
