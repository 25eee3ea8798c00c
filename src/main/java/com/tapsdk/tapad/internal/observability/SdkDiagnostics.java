/*
 * Formats SDK lifecycle diagnostics as single key=value lines and writes them to a swappable sink,
 * which by default is the Android debug log. Output stays off until setEnabled(true); emit then
 * drops null events and swallows sink errors, so it never throws into callers.
 */
package com.tapsdk.tapad.internal.observability;

import android.util.Log;

public final class SdkDiagnostics {
    public enum Event {
        INIT_START, INIT_IO_START, INIT_SUCCESS, INIT_FAILURE, INIT_TIMEOUT, INIT_LATE_RESULT,
        UNITY_INIT_START, UNITY_INIT_SUCCESS, UNITY_INIT_FAILURE, UNITY_INIT_TIMEOUT, UNITY_INIT_LATE_RESULT,
        RUNTIME_START, RUNTIME_READY, RUNTIME_FAILURE, MODULE_READY, CORE_DISPATCH, CONFIG_START,
        CONFIG_SUCCESS, CONFIG_FAILURE, CONFIG_TIMEOUT, CONFIG_LATE_RESULT,
        ADAPTER_INIT_QUEUED, ADAPTER_INIT_START, ADAPTER_INIT_SUCCESS, ADAPTER_INIT_FAILURE,
        ADAPTER_INIT_APPLIED, ADAPTER_INIT_LATE_RESULT, ADAPTER_VERSION_MISMATCH,
        LOAD_QUEUED, LOAD_START, LOAD_SUCCESS, LOAD_FAILURE, LOAD_TIMEOUT, LOAD_CANCELLED,
        LOAD_LATE_RESULT, SCHEDULER_TERMINAL
    }
    /**
     * Volatile so a toggle on one thread is seen by emitters on others.
     */
    private static volatile boolean enabled;
    /**
     * Package-visible so code in this package can swap in another sink.
     */
    static LogSink sink = line -> Log.println(Log.DEBUG, "DirichletDiag", line);

    private SdkDiagnostics() {}

    public static void emit(Event event, long operationId, int network,
                            long elapsedMs, long budgetMs, int code) {
        if (!enabled || event == null) return;
        try { sink.write(format(event, operationId, network, elapsedMs, budgetMs, code)); }
        catch (Throwable ignored) {}
    }

    /**
     * operationId, network and code print unclamped; event must be non-null because name() is
     * called directly, which emit checks first.
     */
    public static String format(Event event, long operationId, int network,
                                long elapsedMs, long budgetMs, int code) {
        // Negative durations print as 0; e.g. elapsedMs -5 gives "elapsed_ms=0".
        return "event=" + event.name() + " op=" + operationId + " network=" + network
                + " elapsed_ms=" + Math.max(0L, elapsedMs)
                + " timeout_ms=" + Math.max(0L, budgetMs) + " code=" + code;
    }

    public static void setEnabled(boolean value) { enabled = value; }
}
