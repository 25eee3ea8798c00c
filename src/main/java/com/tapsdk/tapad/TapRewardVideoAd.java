/*
 * A loaded reward video ad and its events. The ad is created by TapAdNative's owner and child
 * pair, and the listener hears onRewardVideoAdLoad and then onRewardVideoCached. The app sets the
 * interaction listener and shows the ad. On close or video error it calls dispose, and after that
 * isValid is false.
 */
package com.tapsdk.tapad;

import android.app.Activity;

import java.util.Map;

/**
 * A loaded reward video ad. It is shown once; the app disposes it when done, after which every
 * call does nothing or returns its empty default.
 */
public interface TapRewardVideoAd {

    /** True while the ad is loaded, not yet shown and not disposed. */
    boolean isValid();

    /** The ad's bid price. */
    long getPrice();

    /** The ad's bid price, track id and request ids, for the app's own bidding. */
    Map<String, Object> getMediaExtraInfo();

    /**
     * Each event passes the ad itself, so a handler can dispose it without holding it from the
     * load.
     */
    void setRewardAdInteractionListener(RewardAdInteractionListener listener);

    /** Shows the ad full screen; an ad that cannot be shown reports onVideoError. */
    void showRewardVideoAd(Activity activity);

    /** Tells the backend that the ad won the app's auction; the map's entries travel with it. */
    void sendWinNotification(Map<String, Object> bidResult);

    /** Tells the backend that the ad lost the app's auction. */
    void sendLossNotification(Map<String, Object> bidResult);

    /** Releases the ad and its engine instance. */
    void dispose();

    interface RewardAdInteractionListener {
        /**
         * Every callback hands over the ad it concerns.
         */
        void onAdShow(TapRewardVideoAd ad);

        void onAdClick(TapRewardVideoAd ad);

        /**
         * Close and video error are the two events after which the example disposes the ad.
         */
        void onAdClose(TapRewardVideoAd ad);

        /** The ad could not be shown. */
        void onVideoError(TapRewardVideoAd ad);
    }
}
