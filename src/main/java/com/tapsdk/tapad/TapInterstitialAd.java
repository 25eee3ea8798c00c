/*
 * A loaded interstitial ad and its events. The app sets the listener, then calls show with an
 * activity, and onAdClose or onAdError ends the ad. The extra info map and the win and loss calls
 * serve the app's own auction.
 */
package com.tapsdk.tapad;

import android.app.Activity;

import java.util.Map;

/**
 * A loaded interstitial ad. It is shown once; closing it, or an error, releases it.
 */
public interface TapInterstitialAd {

    /**
     * The example sets this before show.
     */
    void setInteractionListener(InterstitialAdInteractionListener listener);

    /** Shows the ad over the activity; a second call, or one on a closing activity, is an error. */
    void show(Activity activity);

    /** The ad's bid price, track id and request ids, for the app's own bidding. */
    Map<String, Object> getMediaExtraInfo();

    /** Tells the backend that the ad won the app's auction; the map's entries travel with it. */
    void sendWinNotification(Map<String, Object> map);

    /** Tells the backend that the ad lost the app's auction. */
    void sendLossNotification(Map<String, Object> map);

    interface InterstitialAdInteractionListener {
        /**
         * onAdShow comes before onAdValidShow, which waits until the ad has been seen long enough.
         */
        void onAdShow();

        /** The ad has been seen long enough to count as an impression. */
        void onAdValidShow();

        void onAdClick();

        /**
         * Close and error are the two events that end the ad.
         */
        void onAdClose();

        /** The ad could not be shown, or failed while showing; it is released. */
        void onAdError();
    }
}
