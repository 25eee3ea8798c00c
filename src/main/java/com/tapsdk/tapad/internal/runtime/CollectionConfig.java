package com.tapsdk.tapad.internal.runtime;

import org.json.JSONObject;

/**
 * Immutable privacy collection switches.
 *
 * <p>A switch is ON when the body or its key is missing, or when its value is
 * {@code true}; any other value turns it off. A non-positive or non-integer
 * interval falls back to 60 seconds.</p>
 */
public final class CollectionConfig {

    /**
     * All switches ON, with a 60,000 ms interval.
     */
    public static final CollectionConfig DEFAULT = new CollectionConfig(null);

    public final boolean collectBssid;
    public final boolean collectSsid;
    public final boolean collectInstalledApps;
    public final boolean collectSensor;
    public final boolean collectLocation;
    public final boolean collectAndroidId;
    public final boolean collectOaid;
    public final long collectionIntervalMs;

    public CollectionConfig(JSONObject collection) {
        collectBssid = readFlag(collection, "collect_bssid");
        collectSsid = readFlag(collection, "collect_ssid");
        collectInstalledApps = readFlag(collection, "collect_installed_apps");
        collectSensor = readFlag(collection, "collect_sensor");
        collectLocation = readFlag(collection, "collect_location");
        collectAndroidId = readFlag(collection, "collect_android_id");
        collectOaid = readFlag(collection, "collect_oaid");
        // Only Integer or Long count. A double such as 30000.0 or the string "30000" gives 60,000
        // ms, as do 0 and negative values.
        Object rawInterval = collection == null ? null : collection.opt("collection_interval_ms");
        long interval = 0;
        if (rawInterval instanceof Integer || rawInterval instanceof Long) {
            interval = ((Number) rawInterval).longValue();
        }
        collectionIntervalMs = interval > 0 ? interval : 60_000L;
    }

    /** Missing body or key behaves as ON; otherwise only Boolean true is ON. */
    public static boolean readFlag(JSONObject collection, String key) {
        // A string "true", the number 1 or an explicit JSON null turn the switch off; only Boolean
        // true keeps a present key on.
        return collection == null || !collection.has(key) || Boolean.TRUE.equals(collection.opt(key));
    }
}
