/*
 * Ad activity that overrides BaseAdActivity to use a fully transparent background and to report
 * portrait orientation.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

import android.graphics.Color;

/**
 * 竖屏 + 透明背景广告容器。
 */
public class PortraitTranslucentActivity extends BaseAdActivity {

    @Override
    public final int getBackgroundColor() {
        return Color.TRANSPARENT;
    }

    @Override
    public final boolean isPortrait() {
        return true;
    }
}
