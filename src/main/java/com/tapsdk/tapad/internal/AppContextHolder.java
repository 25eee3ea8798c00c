/*
 * The field is static and volatile, so a context written at start is visible to any thread that
 * reads it later.
 */
package com.tapsdk.tapad.internal;

import android.annotation.SuppressLint;
import android.content.Context;

/**
 * The application context, set once when the SDK starts; public calls made later read it here.
 */
public final class AppContextHolder {
    @SuppressLint("StaticFieldLeak")
    public static volatile Context appContext;

    private AppContextHolder() {
    }
}
