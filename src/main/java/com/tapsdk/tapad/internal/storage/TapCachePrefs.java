/*
 * Wraps one private SharedPreferences file, named by DEFAULT_NAME, and keeps one wrapper per name
 * in a static map that getInstance hands out. Nothing here works until appContext is assigned from
 * outside. Before that, getInstance returns null and each writer returns without touching storage.
 * Every write goes through apply(), which updates the in-memory values at once and writes them to
 * disk in the background.
 */
package com.tapsdk.tapad.internal.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import java.util.concurrent.ConcurrentHashMap;

// Cache主数据
public final class TapCachePrefs {
    private static final String DEFAULT_NAME = "tap_cache";
    private static final String KEY_TD_C7 = "td_c7";
    private static final String KEY_MEASURE_OAID = "oaid";
    private static final String KEY_PERMISSION_REQUESTED = "permission_requested";
    /**
     * Keyed by file name; DEFAULT_NAME is the only key used in this class.
     */
    public static final ConcurrentHashMap<String, TapCachePrefs> instances = new ConcurrentHashMap<>();
    /**
     * The context is held statically for the whole process, and volatile makes an assignment on
     * one thread visible to readers on others.
     */
    @SuppressLint("StaticFieldLeak")
    public static volatile Context appContext;
    public final SharedPreferences prefs;

    public TapCachePrefs() {
        // Reads appContext directly, so it must already be set; getInstance checks this before it
        // constructs.
        this.prefs = appContext.getSharedPreferences(DEFAULT_NAME, Context.MODE_PRIVATE);
    }


    @Nullable
    public static TapCachePrefs getInstance() {
        if (appContext == null) {
            return null;
        }
        // An existing entry is reused, so repeated calls share the same preferences handle.
        if (instances.containsKey(DEFAULT_NAME)) {
            return instances.get(DEFAULT_NAME);
        }
        TapCachePrefs tapCachePrefs = new TapCachePrefs();
        instances.put(DEFAULT_NAME, tapCachePrefs);
        return tapCachePrefs;
    }

    public static boolean isInitialized() {
        return appContext != null;
    }

    public void putTapValue(@Nullable String value) {
        if (!isInitialized()) return;
        // A null value passed to putString removes the key rather than storing null.
        prefs.edit().putString(KEY_TD_C7, value).apply();
    }


    public void clearOaid() {
        if (!isInitialized()) return;
        prefs.edit().remove(KEY_MEASURE_OAID).apply();
    }

    public void markPermissionRequested() {
        if (!isInitialized()) return;
        // The flag is only ever set to true here; nothing in this class clears it.
        prefs.edit().putBoolean(KEY_PERMISSION_REQUESTED, true).apply();
    }
}
