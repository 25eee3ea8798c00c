package com.tapsdk.tapad.internal.telemetry;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tapsdk.tapad.internal.runtime.NativeLibraryLoader;

/**
 * Static entry points into the native telemetry library. Every call degrades to a fixed fallback
 * instead of throwing.
 */
public abstract class RustTelemetryBridge {
    public static volatile boolean initAttempted;
    public static volatile boolean nativeAvailable;

    /**
     * The library load is tried at most once per process. Because initAttempted is never reset
     * here, a failed load keeps this returning false for the rest of the process.
     */
    public static boolean isAvailable() {
        if (nativeAvailable) {
            return true;
        }
        if (initAttempted) {
            return false;
        }
        // The flags are re-checked under the lock so that racing first callers trigger only one
        // load.
        synchronized (RustTelemetryBridge.class) {
            if (nativeAvailable) {
                return true;
            }
            if (initAttempted) {
                return false;
            }
            initAttempted = true;
            try {
                NativeLibraryLoader.load();
                nativeAvailable = true;
            } catch (Throwable ignored) {
                nativeAvailable = false;
            }
            return nativeAvailable;
        }
    }

    /**
     * A null config is sent as an empty string.
     */
    public static boolean configure(@Nullable String configJson) {
        if (!isAvailable()) return false;
        try {
            return nativeConfigure(configJson != null ? configJson : "");
        } catch (Throwable ignored) {
            // Any failure inside a native call turns the bridge off for good. initAttempted is
            // already true, so isAvailable never retries the load.
            nativeAvailable = false;
            return false;
        }
    }

    public static boolean restore(@Nullable String priorityLogsJson, @Nullable String normalLogsJson) {
        if (!isAvailable()) return false;
        try {
            return nativeRestore(priorityLogsJson, normalLogsJson);
        } catch (Throwable ignored) {
            nativeAvailable = false;
            return false;
        }
    }

    /**
     * A null common block becomes "" and null properties become "{}". The level is raised to at
     * least 1, so 0 or -3 is sent as 1.
     */
    public static boolean track(
            @NonNull String eventName,
            @Nullable String commonPropertiesJson,
            @Nullable String propertiesJson,
            int eventLevel
    ) {
        if (!isAvailable()) return false;
        try {
            return nativeTrack(
                    eventName,
                    commonPropertiesJson != null ? commonPropertiesJson : "",
                    propertiesJson != null ? propertiesJson : "{}",
                    Math.max(eventLevel, 1)
            );
        } catch (Throwable ignored) {
            nativeAvailable = false;
            return false;
        }
    }

    public static boolean trackRaw(
            @NonNull String schemaId,
            @Nullable String commonPropertiesJson,
            @Nullable String propertiesJson,
            int eventLevel
    ) {
        if (!isAvailable()) return false;
        try {
            // schemaId goes into the native method's first string parameter.
            return nativeTrackRaw(
                    schemaId,
                    commonPropertiesJson != null ? commonPropertiesJson : "",
                    propertiesJson != null ? propertiesJson : "{}",
                    Math.max(eventLevel, 1)
            );
        } catch (Throwable ignored) {
            nativeAvailable = false;
            return false;
        }
    }

    public static boolean trackFact(
            int schemaId,
            int eventLevel,
            @Nullable String commonPropertiesJson,
            @Nullable String propertiesJson
    ) {
        // A non-positive schemaId is rejected. Unlike track, commonPropertiesJson is passed
        // through even when null.
        if (!isAvailable() || schemaId <= 0) return false;
        try {
            return nativeTrackFact(
                    commonPropertiesJson,
                    schemaId,
                    propertiesJson != null ? propertiesJson : "{}",
                    Math.max(eventLevel, 1)
            );
        } catch (Throwable ignored) {
            nativeAvailable = false;
            return false;
        }
    }

    @NonNull
    public static String snapshot(@Nullable String commonPropertiesJson) {
        // An empty JSON array is the fallback whenever there is nothing from native.
        if (!isAvailable()) return "[]";
        try {
            String result = nativeSnapshot(commonPropertiesJson);
            return result != null ? result : "[]";
        } catch (Throwable ignored) {
            nativeAvailable = false;
            return "[]";
        }
    }

    @NonNull
    public static String deliveryPolicy(@Nullable String endpoint) {
        if (!isAvailable()) return "";
        try {
            String result = nativeDeliveryPolicy(endpoint);
            return result != null ? result : "";
        } catch (Throwable ignored) {
            nativeAvailable = false;
            return "";
        }
    }

    @NonNull
    public static String projectFields(@Nullable String fieldsJson) {
        if (!isAvailable()) return "";
        try {
            String result = nativeProjectFields(fieldsJson != null ? fieldsJson : "{}");
            return result != null ? result : "";
        } catch (Throwable ignored) {
            nativeAvailable = false;
            return "";
        }
    }

    @NonNull
    public static String beginFlush(@NonNull String endpoint) {
        if (!isAvailable()) return "";
        try {
            String result = nativeBeginFlush(endpoint);
            return result != null ? result : "";
        } catch (Throwable ignored) {
            nativeAvailable = false;
            return "";
        }
    }

    @NonNull
    public static String beginFlushIfNeeded(@NonNull String endpoint) {
        if (!isAvailable()) return "";
        try {
            String result = nativeBeginFlushIfNeeded(endpoint);
            return result != null ? result : "";
        } catch (Throwable ignored) {
            nativeAvailable = false;
            return "";
        }
    }

    @NonNull
    public static String finishDelivery(int statusCode, int blockedByBusiness, @NonNull String cycleId, @Nullable String responseBody) {
        if (!isAvailable()) return "";
        try {
            // The native signature takes cycleId first, so the arguments are reordered here.
            String result = nativeFinishDelivery(cycleId, statusCode, blockedByBusiness, responseBody);
            return result != null ? result : "";
        } catch (Throwable ignored) {
            nativeAvailable = false;
            return "";
        }
    }

    private static native boolean nativeConfigure(String configJson);
    private static native boolean nativeRestore(String priorityLogsJson, String normalLogsJson);
    private static native boolean nativeTrack(String eventName, String commonJson, String propsJson, int level);
    private static native boolean nativeTrackRaw(String eventName, String commonJson, String propsJson, int level);
    private static native boolean nativeTrackFact(String commonJson, int schemaId, String propsJson, int level);
    private static native String nativeSnapshot(String commonJson);
    private static native String nativeDeliveryPolicy(String endpoint);
    private static native String nativeProjectFields(String fieldsJson);
    private static native String nativeBeginFlush(String endpoint);
    private static native String nativeBeginFlushIfNeeded(String endpoint);
    private static native String nativeFinishDelivery(String cycleId, int statusCode, int blockedByBusiness, String responseBody);
}
