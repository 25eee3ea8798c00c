/*
 * Double-checked singleton over the application context. getAppInstallId returns the cached id, or
 * else reads or makes it under the lock. It writes to the same "tapad_device_info" preferences
 * file that AdIdentifierProvider uses, and keeps the id and fInstall side by side there.
 */
package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Per-install identifier of this app, made once and kept in the device-info preferences together
 * with the time it was first made ("fInstall").
 */
public final class IdProvider {
    public static volatile IdProvider instance;

    public final Context context;
    public final Object lock = new Object();
    /** Cached by DeviceInfoCollector once read from the preferences; null until then. */
    public volatile Long firstInstallTime;
    public volatile String appInstallId;

    private IdProvider(Context context) {
        this.context = context;
    }

    public static IdProvider getInstance(Context context) {
        if (instance == null) {
            synchronized (IdProvider.class) {
                if (instance == null) {
                    Context app = context == null ? null : context.getApplicationContext();
                    instance = new IdProvider(app != null ? app : context);
                }
            }
        }
        return instance;
    }

    /**
     * Made on first call. The first-install time is written in the same edit, so a reader that
     * finds no "fInstall" and then calls this finds it afterwards.
     */
    public String getAppInstallId() {
        String id = appInstallId;
        if (id != null) {
            return id;
        }
        synchronized (lock) {
            if (appInstallId != null) {
                return appInstallId;
            }
            // Without a context the id is "" and nothing is cached, so each call takes the lock
            // and returns "" again.
            if (context == null) {
                return "";
            }
            SharedPreferences preferences = context.getSharedPreferences("tapad_device_info", Context.MODE_PRIVATE);
            // The default "" makes a missing key and an empty stored value one case.
            id = preferences.getString("app_install_id", "");
            if (id == null || id.isEmpty()) {
                id = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = preferences.edit().putString("app_install_id", id);
                // fInstall is written only when absent (0), so an id that is made again keeps the
                // first recorded install time.
                if (preferences.getLong("fInstall", 0L) == 0L) {
                    editor.putLong("fInstall", System.currentTimeMillis());
                }
                // commit, not apply: the caller reads "fInstall" back right after.
                editor.commit();
            }
            // Cached for every later call in this process.
            appInstallId = id;
            return id;
        }
    }
}
