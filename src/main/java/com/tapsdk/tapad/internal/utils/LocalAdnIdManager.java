/*
 * Eager singleton. init fills the id, and readers read it through the volatile field without a
 * lock.
 */
package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Holds the ad network id made on this device, before and apart from any id the backend assigns.
 */
public final class LocalAdnIdManager {
    public static final LocalAdnIdManager INSTANCE = new LocalAdnIdManager();

    public volatile String localAdnId;

    private LocalAdnIdManager() {
    }

    /** Loads the stored id, making and storing one the first time. Later calls do nothing. */
    public synchronized void init(Context context) {
        // init is synchronized and checks the field first, so only the first call with a context
        // reads or makes the id.
        if (localAdnId != null || context == null) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("tapad_device_info", Context.MODE_PRIVATE);
        String id = preferences.getString("local_adn_id", "");
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
            // apply writes in the background; the id is cached right after without waiting for the
            // write.
            preferences.edit().putString("local_adn_id", id).apply();
        }
        localAdnId = id;
    }

    /** "" until init has run with a context. */
    public String getLocalAdnId() {
        String id = localAdnId;
        return id == null ? "" : id;
    }
}
