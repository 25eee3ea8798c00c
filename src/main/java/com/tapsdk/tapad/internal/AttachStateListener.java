/*
 * Waits for the view to be attached to a window, then hands the stored container to the feed ad:
 * it re-attaches it when the ad has a reattach pending, otherwise it attaches it fresh. Detaching
 * does nothing.
 */
package com.tapsdk.tapad.internal;

import android.view.View;
import android.widget.FrameLayout;

/**
 * Attaches the feed ad's container once the view is attached to a window.
 */
public final class AttachStateListener implements View.OnAttachStateChangeListener {
    public final FeedAd feedAd;
    public final FrameLayout container;

    public AttachStateListener(FeedAd feedAd, FrameLayout container) {
        this.feedAd = feedAd;
        this.container = container;
    }

    @Override
    public final void onViewAttachedToWindow(View v) {
        if (feedAd.reattachPending) {
            feedAd.reattachContainer(container, false);
        } else {
            feedAd.attachContainer(container);
        }
    }

    @Override
    public final void onViewDetachedFromWindow(View v) {
    }
}
