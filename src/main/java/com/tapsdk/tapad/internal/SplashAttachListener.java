package com.tapsdk.tapad.internal;

import android.app.Activity;
import android.view.View;

/**
 * Presents the splash when the app attaches its view to a window; the controller presents once.
 */
public final class SplashAttachListener implements View.OnAttachStateChangeListener {
    public final SplashAdController controller;
    public final Activity activity;
    public final SplashContainerView root;

    public SplashAttachListener(SplashAdController controller, Activity activity, SplashContainerView root) {
        this.controller = controller;
        this.activity = activity;
        this.root = root;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        controller.presentSplash(activity, root);
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
    }
}
