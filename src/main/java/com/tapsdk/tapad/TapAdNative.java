package com.tapsdk.tapad;

import com.tapsdk.tapad.internal.CommonListener;

/**
 * The app's handle for loading ads, from TapAdSdk.createAdNative.
 */
public final class TapAdNative {

    public interface InterstitialAdListener extends CommonListener {
        void onInterstitialAdLoad(TapInterstitialAd ad);
    }
}
