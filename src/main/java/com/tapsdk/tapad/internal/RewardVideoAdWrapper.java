/*
 * Public reward video ad handle that forwards each call to a RewardVideoAdImpl held in an
 * AtomicReference. dispose clears the reference once. After that, every method sees null and does
 * nothing, or returns false, 0 or an empty map.
 */
package com.tapsdk.tapad.internal;

import android.app.Activity;

import com.tapsdk.tapad.TapRewardVideoAd;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class RewardVideoAdWrapper implements TapRewardVideoAd {

    public final AtomicReference<RewardVideoAdImpl> adRef;
    public final AtomicBoolean disposed = new AtomicBoolean(false);

    public RewardVideoAdWrapper(RewardVideoAdImpl delegate) {
        this.adRef = new AtomicReference<>(delegate);
    }

    @Override
    public boolean isValid() {
        RewardVideoAdImpl ad = adRef.get();
        return ad != null && ad.isValid();
    }

    @Override
    public long getPrice() {
        RewardVideoAdImpl ad = adRef.get();
        return ad != null ? ad.price : 0L;
    }

    @Override
    public Map getMediaExtraInfo() {
        RewardVideoAdImpl ad = adRef.get();
        // The copy is taken while holding the map's own lock, so callers get a snapshot they can
        // change freely.
        if (ad != null)
            synchronized (ad.mediaExtraInfo) {
                return new HashMap<>(ad.mediaExtraInfo);
            }
        return Collections.emptyMap();
    }

    @Override
    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        RewardVideoAdImpl ad = adRef.get();
        if (ad != null) {
            // Setting a listener also rebinds the ad's wrapper to this one, so its callbacks
            // report this handle.
            ad.interactionListener = listener;
            ad.wrapper = this;
        }
    }

    @Override
    public void dispose() {
        // Only the first call disposes. The reference is swapped to null before the ad is
        // disposed.
        if (!disposed.compareAndSet(false, true))
            return;
        RewardVideoAdImpl old = adRef.getAndSet(null);
        if (old != null)
            old.dispose();
    }

    @Override
    public void sendWinNotification(Map bidResult) {
        RewardVideoAdImpl ad = adRef.get();
        if (ad != null)
            ad.sendBidNotification(bidResult, true);
    }

    @Override
    public void sendLossNotification(Map bidResult) {
        RewardVideoAdImpl ad = adRef.get();
        if (ad != null)
            ad.sendBidNotification(bidResult, false);
    }

    @Override
    public void showRewardVideoAd(Activity activity) {
        RewardVideoAdImpl ad = adRef.get();
        if (ad == null)
            return;
        // A show result of 3 is reported to the interaction listener as a video error, with this
        // wrapper as the ad.
        if (ad.show(activity) == 3) {
            RewardAdInteractionListener listener = ad.interactionListener;
            if (listener != null)
                listener.onVideoError(this);
        }
    }
}
