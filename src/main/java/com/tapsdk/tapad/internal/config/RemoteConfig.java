package com.tapsdk.tapad.internal.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The runtime config the SDK last saved: which bundles are enabled and where they come from. It
 * is read at each start; until one was saved it is an empty object.
 */
public final class RemoteConfig {
    public static final RemoteConfig instance = new RemoteConfig();
    public static final String PREFS_NAME = "tapad_remote_config";
    public static final String KEY_RUNTIME_CONFIG = "runtime_config";

    public volatile String runtimeConfigJson = "{}";

    public void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        runtimeConfigJson = prefs.getString(KEY_RUNTIME_CONFIG, "{}");
    }

    /** Keeps a config the core fetched: current at once, and read again by the next start. */
    public void save(Context context, String json) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_RUNTIME_CONFIG, json).apply();
        runtimeConfigJson = json;
    }
}
