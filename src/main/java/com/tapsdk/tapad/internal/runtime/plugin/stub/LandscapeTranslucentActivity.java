/*
 * Ad activity that returns a fully transparent background and keeps BaseAdActivity's default for
 * isPortrait.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

import android.graphics.Color;

/**
 * 横屏 + 透明背景广告容器。
 */
public class LandscapeTranslucentActivity extends BaseAdActivity {

    @Override
    public final int getBackgroundColor() {
        return Color.TRANSPARENT;
    }
}
