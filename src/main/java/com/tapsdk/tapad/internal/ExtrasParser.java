/*
 * Copies the top-level entries of a load event's extras object into a mutable map, which the ad
 * later exposes as media extras. A missing root or extras object gives an empty map.
 */
package com.tapsdk.tapad.internal;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Reads the media extras of a loaded ad (the "extras" object of the core's load event) into a
 * map; values the JSON holds as null are left out.
 */
public final class ExtrasParser {

    private ExtrasParser() {
    }

    public static HashMap<String, Object> parse(JSONObject root) {
        HashMap<String, Object> extras = new HashMap<>();
        JSONObject source = root == null ? null : root.optJSONObject("extras");
        if (source == null) return extras;
        for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = source.opt(key);
            // JSONObject.NULL is checked separately because opt returns that sentinel, not Java
            // null, for a JSON null.
            if (value != null && value != JSONObject.NULL) extras.put(key, value);
        }
        return extras;
    }
}
