/*
 * A loaded splash ad and its events. The ad does not open an activity; it shows in the app's own
 * layout once getSplashView's view is attached. Skip or time over ends the ad on its own, while
 * destroy ends it from the app's side with no further events.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.view.View;

import java.util.Map;

/**
 * A loaded splash ad. The app puts its view in its own layout; once attached the ad shows there,
 * and it ends when its time is over, when it is skipped or on destroy.
 */
public interface TapSplashAd {

    /**
     * The listener is set before the view is attached in the example.
     */
    void setInteractionListener(AdInteractionListener listener);

    /**
     * The ad's view, one per ad, filling its parent; attaching it shows the ad. Null once the ad
     * is destroyed.
     */
    View getSplashView(Activity activity);

    /** The ad's bid price, track id and request ids, for the app's own bidding. */
    Map<String, Object> getMediaExtraInfo();

    /** Tells the backend that the ad won the app's auction; the map's entries travel with it. */
    void sendWinNotification(Map<String, Object> map);

    /** Tells the backend that the ad lost the app's auction. */
    void sendLossNotification(Map<String, Object> map);

    /** Ends the ad: its view leaves its parent and nothing more reaches the listener. */
    void destroy();

    /**
     * onAdSkip and onAdTimeOver are the two endings that reach the listener; destroy reports
     * neither.
     */
    interface AdInteractionListener {
        /**
         * onAdShow comes once the attached view is showing; onAdValidShow follows later.
         */
        void onAdShow();

        /** The ad has been seen long enough to count as an impression. */
        void onAdValidShow();

        void onAdClick();

        /** The user skipped the ad; it ends. */
        void onAdSkip();

        /** The ad's time is over; it ends. */
        void onAdTimeOver();
    }
}
