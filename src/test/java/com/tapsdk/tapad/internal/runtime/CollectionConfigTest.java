/*
 * Pins how CollectionConfig reads the backend's collection policy JSON. A missing collect_ key
 * means on, and a present one stays on only when it holds a JSON boolean true.
 * collection_interval_ms is accepted only as a positive integer and falls back to 60000 ms
 * otherwise. DEFAULT has installed apps on and the 60000 ms interval.
 */
package com.tapsdk.tapad.internal.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class CollectionConfigTest {

    @Test
    public void missingKeysAreOnAndOnlyBooleanTrueKeepsAKeyOn() throws Exception {
        // The string "true" and the number 1 both turn their key off, so values that merely look
        // true are not accepted.
        CollectionConfig config = new CollectionConfig(new JSONObject()
                .put("collect_ssid", "true")
                .put("collect_sensor", 1)
                .put("collect_location", false)
                .put("collect_oaid", true));
        assertTrue(config.collectBssid);
        assertTrue(config.collectAndroidId);
        assertTrue(config.collectOaid);
        assertFalse(config.collectSsid);
        assertFalse(config.collectSensor);
        assertFalse(config.collectLocation);
        assertTrue(CollectionConfig.DEFAULT.collectInstalledApps);
    }

    @Test
    public void intervalFallsBackToSixtySecondsUnlessAPositiveInteger() throws Exception {
        assertEquals(30_000L, new CollectionConfig(new JSONObject().put("collection_interval_ms", 30_000)).collectionIntervalMs);
        // 30000.0 is a double, not an integer, so it falls back to 60000 just like the negative
        // value below.
        assertEquals(60_000L, new CollectionConfig(new JSONObject().put("collection_interval_ms", 30_000.0)).collectionIntervalMs);
        assertEquals(60_000L, new CollectionConfig(new JSONObject().put("collection_interval_ms", -1)).collectionIntervalMs);
        assertEquals(60_000L, CollectionConfig.DEFAULT.collectionIntervalMs);
    }
}
