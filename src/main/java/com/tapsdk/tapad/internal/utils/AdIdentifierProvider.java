/*
 * Keeps device identifiers in one private preferences file, through one process-wide instance
 * built on the application context. getAdnDid and saveSerial update their cached field only under
 * lock and only after the value was committed, so those fields hold nothing storage lacks.
 * getAdnDid reads without the lock first, then checks again under it.
 */
package com.tapsdk.tapad.internal.utils;

import android.content.Context;

import com.tapsdk.tapad.oaid.impl.CryptoUtils;

import java.util.UUID;

/**
 * Device identifiers the SDK keeps for itself: the ad network's device id and the stored
 * Android ID and serial. Callers read and write the cached fields under lock.
 */
public final class AdIdentifierProvider {
    private static final String PREFS = "tapad_device_info";

    /**
     * Volatile for the double-checked creation in getInstance. The first caller's context wins,
     * and later arguments are ignored.
     */
    public static volatile AdIdentifierProvider instance;

    public final Context context;
    public final Object lock = new Object();
    public volatile String androidId;
    public volatile String serial;
    public volatile String adnDid;

    private AdIdentifierProvider(Context context) {
        this.context = context;
    }

    public static AdIdentifierProvider getInstance(Context context) {
        if (instance == null) {
            synchronized (AdIdentifierProvider.class) {
                if (instance == null) {
                    // The application context outlives any activity passed in. A null context
                    // gives an instance whose reads return null and whose getAdnDid returns "",
                    // and a later call with a real context does not replace it.
                    Context app = context == null ? null : context.getApplicationContext();
                    instance = new AdIdentifierProvider(app != null ? app : context);
                }
            }
        }
        return instance;
    }

    /** Null when nothing is stored under the key or there is no context. */
    public String getStoredValue(String key) {
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null);
    }

    /** Returns whether the value reached storage. */
    public boolean storeValue(String key, String value) {
        if (context == null) {
            return false;
        }
        // commit writes at once and reports success, which the callers depend on.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /** The serial is kept encrypted with a key derived from the package name. */
    public void saveSerial(String serial) {
        if (context == null) {
            return;
        }
        // Encrypts before taking the lock. A null key or a cipher failure gives null, and then
        // nothing is stored or cached.
        String encrypted = CryptoUtils.encrypt(serial, CryptoUtils.deriveKey(context.getPackageName()));
        if (encrypted == null) {
            return;
        }
        synchronized (lock) {
            if (storeValue("deviceInfo_serial_encrypted", encrypted)) {
                this.serial = serial;
            }
        }
    }

    /** The ad network's device id: made once on this device and kept, "" without a context. */
    public String getAdnDid() {
        String did = adnDid;
        if (did != null) {
            return did;
        }
        synchronized (lock) {
            // Checked again under the lock, so two threads that both saw null make and store only
            // one id.
            if (adnDid != null) {
                return adnDid;
            }
            if (context == null) {
                return "";
            }
            did = getStoredValue("deviceInfo_adn_did");
            // An empty stored value counts as missing and is replaced.
            if (did == null || did.isEmpty()) {
                did = UUID.randomUUID().toString();
                // Not cached when storing fails, so the next call does not hand out an id that
                // the next process would not see.
                if (!storeValue("deviceInfo_adn_did", did)) {
                    return did;
                }
            }
            adnDid = did;
            return did;
        }
    }
}
