/*
 * Holds the window and display options that createSurface fills for a surface. The initialisers
 * are the defaults: bars hidden, notch support and screen-on enabled, black colors, ad type 0 and
 * no kind name.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

import android.graphics.Color;

public final class SurfaceStyle {
    public boolean hideStatusBar = true;
    public boolean hideNavigationBar = true;
    public boolean enableNotchSupport = true;
    public boolean keepScreenOn = true;
    public int statusBarColor = Color.BLACK;
    public int navigationBarColor = Color.BLACK;
    public int backgroundColor = Color.BLACK;
    public int adType = 0;
    public String surfaceKind = null;
}
