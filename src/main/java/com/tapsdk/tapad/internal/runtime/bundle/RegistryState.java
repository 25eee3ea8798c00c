/*
 * Wraps the JSONObject that holds every registry key and gives typed access to longs and string
 * sets. Reads never throw: a missing or non-numeric key reads as 0, and a missing array reads as
 * an empty set. Writes turn JSON encoding errors into IllegalStateException.
 */
package com.tapsdk.tapad.internal.runtime.bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RegistryState {

    public final JSONObject json;

    public RegistryState() {
        this.json = new JSONObject();
    }

    public RegistryState(JSONObject json) {
        this.json = json;
    }

    public long readLong(String key) {
        Object value = json.opt(key);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    public void writeLong(String key, long value) {
        try {
            json.put(key, value);
        } catch (Throwable error) {
            throw new IllegalStateException("cannot encode registry long", error);
        }
    }

    /**
     * Returns a fresh set each time, so callers can change it and must write it back for the
     * change to persist.
     */
    public HashSet<String> readStringSet(String key) {
        JSONArray array = json.optJSONArray(key);
        if (array == null) return new HashSet<>();
        HashSet<String> values = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            // Entries that read as empty are skipped, so a set read back never contains an empty
            // string.
            String value = array.optString(i, "");
            if (!value.isEmpty()) values.add(value);
        }
        return values;
    }

    public void writeStringSet(String key, HashSet<String> values) {
        // Sorted so that the same set always serializes to the same array order.
        ArrayList<String> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        JSONArray array = new JSONArray();
        for (String value : sorted) {
            array.put(value);
        }
        try {
            json.put(key, array);
        } catch (Throwable error) {
            throw new IllegalStateException("cannot encode registry set", error);
        }
    }
}
