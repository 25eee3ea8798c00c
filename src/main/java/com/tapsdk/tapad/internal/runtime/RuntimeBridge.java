/*
 * Calls the core module's single export and turns every answer, including none, into a
 * RuntimeResponse, so callers branch only on its code. The two-argument invoke sends a delivery
 * receipt as op 12 through the first one and drops its answer.
 */
package com.tapsdk.tapad.internal.runtime;

import org.json.JSONObject;

/**
 * The Java side's call into the loaded core module: one export taking an op number and a JSON
 * request and answering a JSON string {"code": n, "data": {...}}.
 */
public final class RuntimeBridge {
    public static final String EXPORT = "host_runtime_call_v1";
    /** No core module is loaded, or it lacks the export. */
    public static final int NO_CORE = -1;
    /** The call threw or its answer was not the JSON above. */
    public static final int CALL_FAILED = -2;
    /** Tells the core whether an event it built, carrying a delivery token, was queued. */
    public static final int OP_DELIVERY_RECEIPT = 12;

    private RuntimeBridge() {
    }

    public static RuntimeResponse invoke(int op, JSONObject request) {
        // Looked up on every call, so a core loaded or replaced after an earlier call is used;
        // nothing is cached here.
        WasmModule core = DirichletRuntime.getInstance().getLoadedModule("core");
        if (core == null || !core.hasExport(EXPORT)) {
            return new RuntimeResponse(NO_CORE, null);
        }
        try {
            // A null request is sent as "{}".
            Object answer = core.invoke(EXPORT, op, request == null ? "{}" : request.toString());
            if (!(answer instanceof String) || ((String) answer).isEmpty()) {
                return new RuntimeResponse(CALL_FAILED, null);
            }
            JSONObject reply = new JSONObject((String) answer);
            // A reply without "code" reads as CALL_FAILED, and "data" that is missing or not an
            // object gives null.
            return new RuntimeResponse(reply.optInt("code", CALL_FAILED), reply.optJSONObject("data"));
        } catch (Throwable ignored) {
            return new RuntimeResponse(CALL_FAILED, null);
        }
    }

    /** The delivery callback of events the core built (TelemetryDispatcher.trackForFlush). */
    public static void invoke(String deliveryToken, boolean queued) {
        try {
            invoke(OP_DELIVERY_RECEIPT, new JSONObject()
                    .put("delivery_token", deliveryToken)
                    .put("queued", queued));
        } catch (Throwable ignored) {
            // A lost receipt only means the core does not learn the outcome.
        }
    }
}
