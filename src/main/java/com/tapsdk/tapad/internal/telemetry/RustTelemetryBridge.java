/*
 * Static gateway to the native telemetry library. Each public method first calls isAvailable,
 * which loads the library at most once through NativeLibraryLoader, and then calls the matching
 * private native method. Null inputs are replaced with defaults, and null native results become
 * "[]" or "". Any Throwable from a native call marks the library unavailable and returns false or
 * the empty default, so callers never see an exception. Because initAttempted stays true after
 * that, no later call reloads the library, and every method reports failure from then on.
 */
package com.tapsdk.tapad.internal.telemetry;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tapsdk.tapad.internal.runtime.NativeLibraryLoader;

public abstract class RustTelemetryBridge {
    /**
     * Set when the first load is tried, whether or not it succeeds; nothing here resets it.
     */
    public static volatile boolean initAttempted;
    /**
     * Cleared by any wrapper whose native call throws.
     */
    public static volatile boolean nativeAvailable;

    public static boolean isAvailable() {
        // Fast path that skips the lock once loading has succeeded.
        if (nativeAvailable) {
            return true;
        }
        if (initAttempted) {
            return false;
        }
        // Checked again under the class lock so concurrent first callers load only once; the
        // volatile fields make the outcome visible to all threads.
        synchronized (RustTelemetryBridge.class) {
            if (nativeAvailable) {
                return true;
            }
            if (initAttempted) {
                return false;
            }
            initAttempted = true;
            try {
                // Any Throwable here, such as a missing library, leaves the bridge off for the
                // life of the process.
                NativeLibraryLoader.load();
                nativeAvailable = true;
            } catch (Throwable ignored) {
                nativeAvailable = false;
            }
            return nativeAvailable;
        }
    }

    public static boolean configure(@Nullable String configJson) {
        if (!isAvailable()) return false;
        try {
            // A null config is sent as an empty string.
            return nativeConfigure(configJson != null ? configJson : "");
        } catch (Throwable ignored) {
            nativeAvailable = false;
            return false;
        }
    }

    public static boolean restore(@Nullable String clientId, @Nullable String snapshotJson) {
        if (!isAvailable()) return false;
        try {
            // Unlike track, restore passes null arguments to native code unchanged.
            return nativeRestore(clientId, snapshotJson);
        } catch (Throwable ignored) {
            nativeAvailable = false;
            return false;
        }
    }

    /**
     * A null event code becomes "" and null properties become "{}". The level is raised to at
     * least 1, so 0 or -3 is sent as 1.
     */
    public static boolean track(
            @NonNull String clientId,
            @Nullable String eventCode,
            @Nullable String propertiesJson,
            int eventLevel
    ) {
        if (!isAvailable()) return false;
        try {
            return nativeTrack(
                    clientId,
                    eventCode != null ? eventCode : "",
                    propertiesJson != null ? propertiesJson : "{}",
                    Math.max(eventLevel, 1)
            );
        } catch (Throwable ignored) {
            // A failure here disables every other wrapper too, not just tracking.
            nativeAvailable = false;
            return false;
        }
    }

    public static boolean trackRaw(
            @NonNull String clientId,
            @Nullable String eventCode,
            @Nullable String propertiesJson,
            int eventLevel
    ) {
        if (!isAvailable()) return false;
        try {
            // Applies the same defaults and level floor as track, but calls a separate native
            // entry point.
            return nativeTrackRaw(
                    clientId,
                    eventCode != null ? eventCode : "",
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
            @Nullable String clientId,
            @Nullable String propertiesJson
    ) {
        // A non-positive schemaId is rejected.
        if (!isAvailable() || schemaId <= 0) return false;
        try {
            // The native signature takes the client id first, which may be null here, while the
            // public method takes schemaId first.
            return nativeTrackFact(
                    clientId,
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
    public static String snapshot(@Nullable String clientId) {
        // A snapshot falls back to an empty JSON array, while the other string methods fall back
        // to "".
        if (!isAvailable()) return "[]";
        try {
            String result = nativeSnapshot(clientId);
            return result != null ? result : "[]";
        } catch (Throwable ignored) {
            nativeAvailable = false;
            return "[]";
        }
    }

    @NonNull
    public static String deliveryPolicy(@Nullable String clientId) {
        // Callers get "" both when the library is missing and when native code returns null, so
        // the two cases look the same.
        if (!isAvailable()) return "";
        try {
            String result = nativeDeliveryPolicy(clientId);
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
            // Null fields become "{}" going in, but a missing result comes back as "".
            String result = nativeProjectFields(fieldsJson != null ? fieldsJson : "{}");
            return result != null ? result : "";
        } catch (Throwable ignored) {
            nativeAvailable = false;
            return "";
        }
    }

    @NonNull
    public static String beginFlush(@NonNull String clientId) {
        if (!isAvailable()) return "";
        try {
            String result = nativeBeginFlush(clientId);
            return result != null ? result : "";
        } catch (Throwable ignored) {
            nativeAvailable = false;
            return "";
        }
    }

    @NonNull
    public static String beginFlushIfNeeded(@NonNull String clientId) {
        if (!isAvailable()) return "";
        try {
            String result = nativeBeginFlushIfNeeded(clientId);
            return result != null ? result : "";
        } catch (Throwable ignored) {
            nativeAvailable = false;
            return "";
        }
    }

    @NonNull
    public static String finishDelivery(int deliveryKind, int statusCode, @NonNull String clientId, @Nullable String responseBody) {
        if (!isAvailable()) return "";
        try {
            // The native signature takes the client id first, so the arguments are reordered here.
            String result = nativeFinishDelivery(clientId, deliveryKind, statusCode, responseBody);
            return result != null ? result : "";
        } catch (Throwable ignored) {
            nativeAvailable = false;
            return "";
        }
    }

    /**
     * The native methods are private, so they are reachable only through the guarded wrappers
     * above.
     */
    private static native boolean nativeConfigure(String configJson);
    private static native boolean nativeRestore(String clientId, String snapshotJson);
    private static native boolean nativeTrack(String clientId, String eventCode, String propsJson, int level);
    private static native boolean nativeTrackRaw(String clientId, String eventCode, String propsJson, int level);
    private static native boolean nativeTrackFact(String clientId, int schemaId, String propsJson, int level);
    private static native String nativeSnapshot(String clientId);
    private static native String nativeDeliveryPolicy(String clientId);
    private static native String nativeProjectFields(String fieldsJson);
    private static native String nativeBeginFlush(String clientId);
    private static native String nativeBeginFlushIfNeeded(String clientId);
    private static native String nativeFinishDelivery(String clientId, int deliveryKind, int statusCode, String responseBody);
}
