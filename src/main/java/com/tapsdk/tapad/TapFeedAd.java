/*
 * One item of a loaded feed batch. The app reads its text and image URLs for its own layout, and
 * puts getAdView's container in a window for the media. Show and click events come through the
 * item's listener, or the app reports them itself through the passive listener when it shows or
 * clicks the ad itself.
 */
package com.tapsdk.tapad;

import android.view.View;

import java.util.List;

/**
 * One loaded native feed ad. The app lays out its text and images itself; the ad's media shows in
 * its container once the app adds that to a window. Destroying the last item of a batch releases
 * the batch.
 */
public interface TapFeedAd {

    String getTitle();

    String getDescription();

    /** The URLs of the item's images, in order. */
    List<String> getImageUrls();

    /** The container the ad's media shows in, once the app adds it to a window. */
    View getAdView();

    /**
     * One listener per item; in the example only the first item of the batch gets one.
     */
    void setInteractionListener(FeedAdInteractionListener listener);

    /** For an app that shows or clicks the ad itself: it reports the show and the click here. */
    AdClickPassiveListener getAdClickPassiveListener();

    /** Releases the item; its container leaves the screen. */
    void destroy();

    /**
     * onAdShow is the event the example waits for before destroying the batch.
     */
    interface FeedAdInteractionListener {
        void onAdShow();

        void onAdClick();
    }

    /**
     * This is the reverse direction: the app calls these methods, and the SDK is not the one
     * invoking them.
     */
    interface AdClickPassiveListener {
        /** The user clicked the ad's creative in the app's own layout. */
        void adCreativePassiveClick();

        /** The app showed the ad in its own layout. */
        void adPassiveShow();
    }
}
