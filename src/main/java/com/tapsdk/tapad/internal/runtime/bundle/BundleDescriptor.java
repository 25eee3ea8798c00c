/*
 * Parses a JSON array of bundle entries into immutable descriptors and rejects any entry that
 * fails a field check. parseList walks the array and hands each object to parseDescriptor, which
 * returns null at the first rule that fails; positiveInt narrows the SDK bounds. Accepted
 * descriptors keep their array order, and for each id only the first valid entry is kept.
 */
package com.tapsdk.tapad.internal.runtime.bundle;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BundleDescriptor {

    /**
     * Exactly 64 lowercase hex characters; both the sha256 field and the host compatibility id are
     * checked against it.
     */
    public static final Pattern SHA256_PATTERN = Pattern.compile("[0-9a-f]{64}");

    public final String id;
    public final String url;
    public final long versionCode;
    public final String sha256;
    public final long sizeBytes;
    public final int minSdkVersionCode;
    public final int maxSdkVersionCode;
    public final String hostCompatibilityId;

    public BundleDescriptor(String id, String url, long versionCode, String sha256,
                             long sizeBytes, int minSdkVersionCode, int maxSdkVersionCode,
                             String hostCompatibilityId) {
        this.id = id;
        this.url = url;
        this.versionCode = versionCode;
        this.sha256 = sha256;
        this.sizeBytes = sizeBytes;
        this.minSdkVersionCode = minSdkVersionCode;
        this.maxSdkVersionCode = maxSdkVersionCode;
        this.hostCompatibilityId = hostCompatibilityId;
    }

    public static List<BundleDescriptor> parseList(String payload) {
        if (payload == null || payload.isEmpty()) {
            return Collections.emptyList();
        }
        List<BundleDescriptor> descriptors = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        try {
            JSONArray entries = new JSONArray(payload);
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry == null) {
                    continue;
                }
                BundleDescriptor descriptor = parseDescriptor(entry);
                // seen.add returns false for an id already taken, so a later duplicate is dropped
                // even if its version code is higher.
                if (descriptor != null && seen.add(descriptor.id)) {
                    descriptors.add(descriptor);
                }
            }
        } catch (Throwable ignored) {
            // Any exception while reading the array discards every descriptor collected so far, so
            // the caller gets an empty list rather than a partial one.
            return Collections.emptyList();
        }
        return descriptors;
    }

    public static BundleDescriptor parseDescriptor(JSONObject entry) {
        String id = entry.optString("id", "");
        if (!IdValidator.isValidId(id)) {
            return null;
        }
        long versionCode = entry.optLong("bundle_version_code", 0L);
        if (versionCode <= 0L) {
            return null;
        }
        String url = entry.optString("url", "");
        // The digest is lowercased before matching, so uppercase hex is accepted here, unlike the
        // host compatibility id further down.
        String sha256 = entry.optString("sha256", "").toLowerCase();
        if (url == null || url.isEmpty()) {
            return null;
        }
        try {
            // URI.create throws on malformed text, and the catch below turns that into a
            // rejection; only the https scheme with a non-empty host passes.
            URI uri = URI.create(url);
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || uri.getHost() == null
                    || uri.getHost().isEmpty()) {
                return null;
            }
        } catch (Throwable ignored) {
            return null;
        }
        if (!SHA256_PATTERN.matcher(sha256).matches()) {
            return null;
        }
        long sizeBytes = entry.optLong("size_bytes", 0L);
        // Accepted sizes run from 1 byte to 16 MiB (16,777,216 bytes) inclusive.
        if (sizeBytes <= 0L || sizeBytes > (16L * 1024L * 1024L)) {
            return null;
        }
        // Only integral JSON values count: a string "21" or a double 21.0 makes the entry invalid,
        // as does a min bound greater than the max.
        Integer minSdk = positiveInt(entry.opt("min_sdk_version_code"));
        Integer maxSdk = positiveInt(entry.opt("max_sdk_version_code"));
        if (minSdk == null || maxSdk == null || minSdk > maxSdk) {
            return null;
        }
        String hostCompatibilityId = entry.optString("host_compatibility_id", "");
        if (!SHA256_PATTERN.matcher(hostCompatibilityId).matches()) {
            return null;
        }
        return new BundleDescriptor(id, url, versionCode, sha256, sizeBytes, minSdk, maxSdk, hostCompatibilityId);
    }

    private static Integer positiveInt(Object value) {
        // The cast to int happens only after the bound check, so 0 or 3000000000 give null instead
        // of being truncated.
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            return null;
        }
        long out = ((Number) value).longValue();
        return out <= 0L || out > Integer.MAX_VALUE ? null : (int) out;
    }
}
