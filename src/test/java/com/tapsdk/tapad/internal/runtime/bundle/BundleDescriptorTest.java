/*
 * Checks BundleDescriptor.parseList against JSON arrays of bundle entries. A well-formed entry is
 * kept with its sha256 lower-cased, and the same entry given twice yields one descriptor. A single
 * bad field drops its entry. Malformed JSON and null input give an empty list rather than an
 * exception.
 */
package com.tapsdk.tapad.internal.runtime.bundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class BundleDescriptorTest {

    private static final String HASH = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    private static JSONObject entry() throws Exception {
        return new JSONObject()
                .put("id", "core")
                .put("bundle_version_code", 7)
                .put("url", "https://cdn.example.com/core.drch")
                .put("sha256", HASH.toUpperCase())
                .put("size_bytes", 1024)
                .put("min_sdk_version_code", 1)
                .put("max_sdk_version_code", 1)
                .put("host_compatibility_id", HASH);
    }

    @Test
    public void validEntryIsParsed() throws Exception {
        List<BundleDescriptor> list = BundleDescriptor.parseList(new JSONArray().put(entry()).put(entry()).toString());
        assertEquals(1, list.size());
        BundleDescriptor descriptor = list.get(0);
        assertEquals("core", descriptor.id);
        assertEquals(7L, descriptor.versionCode);
        assertEquals(HASH, descriptor.sha256);
        assertEquals(1024L, descriptor.sizeBytes);
    }

    @Test
    public void eachBadFieldRejectsTheEntry() throws Exception {
        // Each row overrides one field of the valid entry: an empty id, version 0, plain http, an
        // https URL with no host, a 3-character digest, a size one byte over 16 MiB (16,777,217),
        // a minimum SDK code above the maximum, a fractional maximum, and an upper-case
        // compatibility id.
        Object[][] bad = {
            {"id", ""},
            {"bundle_version_code", 0},
            {"url", "http://cdn.example.com/core.drch"},
            {"url", "https:///core.drch"},
            {"sha256", "abc"},
            {"size_bytes", 16L * 1024 * 1024 + 1},
            {"min_sdk_version_code", 2},
            {"max_sdk_version_code", 1.5},
            {"host_compatibility_id", HASH.toUpperCase()},
        };
        for (Object[] field : bad) {
            // put replaces the existing key, so each entry differs from the valid one in that one
            // field alone.
            JSONObject entry = entry().put((String) field[0], field[1]);
            assertTrue(field[0] + "=" + field[1],
                    BundleDescriptor.parseList(new JSONArray().put(entry).toString()).isEmpty());
        }
        assertTrue(BundleDescriptor.parseList("[{").isEmpty());
        assertTrue(BundleDescriptor.parseList(null).isEmpty());
    }
}
