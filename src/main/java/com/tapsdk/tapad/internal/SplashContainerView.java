package com.tapsdk.tapad.internal;

import android.app.Activity;
import android.widget.FrameLayout;

/**
 * The splash's view in the app's layout: the core's surface, or the image fallback, is drawn
 * inside it. Its controller reaches it through the attach listener and the container it keeps, so
 * the view itself holds nothing more.
 */
public final class SplashContainerView extends FrameLayout {

    public SplashContainerView(SplashAdController controller, Activity activity) {
        super(activity);
    }
}
