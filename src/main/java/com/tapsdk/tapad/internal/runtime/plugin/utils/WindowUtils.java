/*
 * Sets an ad activity's window up for full screen. enterImmersive hides both system bars with
 * sticky immersive flags. The single-bar helpers OR their flags into what the decor view already
 * holds, and the colour setters change only a bar's colour. Each path that hides the status bar
 * ends in applyNotch, which extends content into the cutout only when asked and only on API 28 and
 * up. enterImmersiveTranslucent lays transparent bar colours over enterImmersive.
 */
package com.tapsdk.tapad.internal.runtime.plugin.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Hides or colours the system bars of an ad activity's window. With notch support the content
 * also reaches into the display cutout.
 */
public final class WindowUtils {

    private WindowUtils() {
    }

    /**
     * Replaces the decor view's whole flag set instead of ORing into it, unlike the single-bar
     * helpers below. The LAYOUT_ flags let content draw under the bars. IMMERSIVE_STICKY lets a
     * swipe show the bars briefly before they hide again.
     */
    @SuppressWarnings("deprecation")
    public static void enterImmersive(Activity activity, boolean notchSupport) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        applyNotch(window, notchSupport);
    }

    /** Immersive, with transparent bars so the app beneath a translucent ad shows through them. */
    public static void enterImmersiveTranslucent(Activity activity, boolean notchSupport) {
        enterImmersive(activity, notchSupport);
        setStatusBarColor(activity, Color.TRANSPARENT);
        setNavigationBarColor(activity, Color.TRANSPARENT);
    }

    @SuppressWarnings("deprecation")
    public static void hideStatusBar(Activity activity, boolean notchSupport) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View decor = window.getDecorView();
        // ORed into the current flags, so a navigation bar hidden earlier stays hidden.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_FULLSCREEN);
        applyNotch(window, notchSupport);
    }

    @SuppressWarnings("deprecation")
    public static void hideNavigationBar(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @SuppressWarnings("deprecation")
    public static void setStatusBarColor(Activity activity, int color) {
        activity.getWindow().setStatusBarColor(color);
    }

    @SuppressWarnings("deprecation")
    public static void setNavigationBarColor(Activity activity, int color) {
        activity.getWindow().setNavigationBarColor(color);
    }

    public static void applyNotch(Window window, boolean notchSupport) {
        // Without support asked for, or below API 28 where layoutInDisplayCutoutMode does not
        // exist, the window keeps its default cutout mode.
        if (!notchSupport || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        // The attributes are set back, because changing the returned object alone does not reach
        // the window.
        window.setAttributes(attributes);
    }
}
