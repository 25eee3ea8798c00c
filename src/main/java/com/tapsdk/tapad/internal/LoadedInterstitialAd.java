/*
 * App-facing wrapper: the listener, show and bid notices all delegate to the InterstitialAdImpl,
 * which holds every piece of state.
 */
package com.tapsdk.tapad.internal;

import android.app.Activity;

import com.tapsdk.tapad.TapInterstitialAd;

import java.util.HashMap;
import java.util.Map;

/**
 * The loaded interstitial the app holds; every call goes to its session.
 */
public final class LoadedInterstitialAd implements TapInterstitialAd {
    public final InterstitialAdImpl impl;

    public LoadedInterstitialAd(InterstitialAdImpl impl) {
        this.impl = impl;
    }

    @Override
    public void setInteractionListener(InterstitialAdInteractionListener listener) {
        impl.interactionListener = listener;
    }

    @Override
    public void show(Activity activity) {
        impl.show(activity);
    }

    @Override
    public Map<String, Object> getMediaExtraInfo() {
        // The copy is made while holding the map's own monitor, so it cannot interleave with
        // writers that lock the same map, and later changes to either map leave the other
        // untouched.
        synchronized (impl.extras) {
            return new HashMap<>(impl.extras);
        }
    }

    @Override
    public void sendWinNotification(Map<String, Object> map) {
        InterstitialAdImpl.sendNotification(impl, true, map);
    }

    @Override
    public void sendLossNotification(Map<String, Object> map) {
        InterstitialAdImpl.sendNotification(impl, false, map);
    }
}
