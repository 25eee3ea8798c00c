/*
 * Parses and validates fallback bundle bytes, and maps a takeover's ending code to the terminal
 * reason its outcome table is keyed by.
 */
package com.tapsdk.tapad.internal.runtime.fallback;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fallback bundle's format, and the terminal reasons its endings settle under. A bundle is
 * UTF-8 JSON: the ad's "title" and "text", and an "outcomes" table from terminal reason to
 * outcome.
 */
public final class FallbackCodec {
    /** An ending the takeover does not know. */
    public static final int REASON_UNKNOWN = 0;
    public static final int REASON_CLOSE = 1;
    public static final int REASON_BACK = 2;

    private FallbackCodec() {
    }

    /** Throws IllegalArgumentException for a bundle that is not such an object with a text. */
    public static JSONObject decode(byte[] bundle) {
        JSONObject content;
        try {
            // The bytes are read as UTF-8; a JSON error is rethrown as IllegalArgumentException,
            // so callers catch a single type.
            content = new JSONObject(new String(bundle, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IllegalArgumentException("unreadable fallback bundle", e);
        }
        // optString yields an empty string for a missing key, so a missing "text" and an empty one
        // are both refused.
        if (content.optString("text").isEmpty()) {
            throw new IllegalArgumentException("fallback bundle has no text");
        }
        return content;
    }

    public static int toTerminalReason(int code) {
        // The switch keeps payload codes and reasons apart even where their numbers coincide; any
        // other code becomes REASON_UNKNOWN.
        switch (code) {
            case FallbackPayload.CODE_CLOSE:
                return REASON_CLOSE;
            case FallbackPayload.CODE_BACK:
                return REASON_BACK;
            default:
                return REASON_UNKNOWN;
        }
    }
}
