/*
 * Builds the body of a core load request from an AdRequest, carrying only its space id and request
 * id; a JSON error reaches the caller as JSONException.
 */
package com.tapsdk.tapad.internal;

import com.tapsdk.tapad.AdRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The request JSON the core's ad_load_instance takes.
 */
public final class AdRequestJson {

    private AdRequestJson() {
    }

    public static JSONObject toJson(AdRequest request) throws JSONException {
        return new JSONObject()
                .put("space_id", request.spaceId)
                .put("request_id", request.requestId);
    }
}
