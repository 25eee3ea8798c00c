/*
 * Portrait ad container: the same BaseAdActivity, reporting isPortrait as true.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

/**
 * 竖屏广告容器 (opaque, portrait).
 */
public class PortraitActivity extends BaseAdActivity {

    @Override
    public final boolean isPortrait() {
        return true;
    }
}
