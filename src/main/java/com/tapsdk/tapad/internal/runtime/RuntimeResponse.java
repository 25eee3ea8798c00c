/*
 * Both fields are set once in the constructor; RuntimeBridge also builds one with NO_CORE or
 * CALL_FAILED and null data when the core gave no usable answer.
 */
package com.tapsdk.tapad.internal.runtime;

import org.json.JSONObject;

/**
 * The core's answer to one RuntimeBridge call: a positive code means it handled the call, and
 * data is its answer (null when it gave none).
 */
public final class RuntimeResponse {
    public final int code;
    public final JSONObject data;

    public RuntimeResponse(int code, JSONObject data) {
        this.code = code;
        this.data = data;
    }
}
