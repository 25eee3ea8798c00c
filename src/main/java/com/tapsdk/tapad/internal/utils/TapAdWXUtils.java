/*
 * Tells whether the package in WX_PACKAGE is installed by asking the package manager for its info.
 */
package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether the WeChat app is installed, for ads that open it.
 */
public final class TapAdWXUtils {
    private static final String WX_PACKAGE = "com.tencent.mm";

    private TapAdWXUtils() {
    }

    public static boolean isWxInstalled(Context context) {
        try {
            // Flags 0 asks for no extra data. Only NameNotFoundException means absent; any other
            // exception reaches the caller.
            context.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
