package com.tapsdk.tapad.internal.runtime.plugin.stub;

/**
 * 横屏广告容器 (opaque, landscape).
 */
public class LandscapeActivity extends BaseAdActivity {
}
