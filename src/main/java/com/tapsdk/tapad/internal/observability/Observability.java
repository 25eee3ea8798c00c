/*
 * Keeps one process-wide session, built by start, and turns SDK events, numbered facts and errors
 * into telemetry. Each log call copies its properties and merges key/value pairs. On the main
 * thread it reposts itself to the runtime worker. It asks runtime operation 11 for a derived
 * event, which goes through trackEvent, then hands its own fields to the TelemetryDispatcher core
 * or to RustTelemetryBridge. Field maps pass through buildFields, which has the Rust side project
 * context plus properties and can let runtime operation 8 replace the result. Until start
 * succeeds, session is null and logEvent and logFact send nothing.
 */
package com.tapsdk.tapad.internal.observability;

import android.content.Context;
import android.os.Looper;

import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.internal.runtime.DeviceInfoCollector;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.RuntimeBridge;
import com.tapsdk.tapad.internal.runtime.RuntimeResponse;
import com.tapsdk.tapad.internal.telemetry.NetworkMonitor;
import com.tapsdk.tapad.internal.telemetry.RustTelemetryBridge;
import com.tapsdk.tapad.internal.telemetry.TelemetryDispatcher;
import com.tapsdk.tapad.internal.utils.AdIdentifierProvider;
import com.tapsdk.tapad.internal.utils.IdProvider;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Routes SDK telemetry events and facts to the runtime and the Rust telemetry core. */
public abstract class Observability {
    /**
     * Set only by start and reset to null there on failure; readers copy it into a local before
     * use so a concurrent reset cannot null it mid-expression.
     */
    public static volatile ObservabilityContext session;
    /**
     * Lets only one thread build a session at a time; a caller that loses the compareAndSet
     * returns at once instead of waiting, so it may return before the other start has finished.
     */
    public static final AtomicBoolean initializing = new AtomicBoolean();

    public static void start(Context context, TapAdConfig config) {
        // A null context, an existing session or a start already in progress all return silently,
        // so repeated start calls never rebuild the session.
        if (session != null || context == null || !initializing.compareAndSet(false, true)) return;
        try {
            // Checked again with the flag held: another start may have finished meanwhile.
            if (session != null) return;
            Context app = context.getApplicationContext();
            if (app == null) return;

            // A null config means debug off and media id 0.
            boolean debug = config != null && config.mIsDebug;
            Context appContext = app.getApplicationContext();
            TelemetryDispatcher core;
            if (appContext != null) {
                NetworkMonitor.instance.register(appContext);
                core = new TelemetryDispatcher(appContext, IdProvider.getInstance(appContext).getAppInstallId(),
                        DeviceInfoCollector.buildSdkInfoMap(appContext), debug);
                // A core that reports itself disabled is handled exactly like a missing one.
                if (!core.enabled) core = null;
            } else {
                core = null;
            }
            // Thrown only to reach the catch below, which leaves session null; the finally still
            // clears initializing, so a later start can try again.
            if (core == null) throw new IllegalStateException("Rust telemetry core is unavailable");
            long mediaId = config == null ? 0L : config.mMediaId;
            // Published before the handler is installed, so a failure during installation also
            // lands in the catch and resets session to null.
            session = new ObservabilityContext(app, core, mediaId);
            // Crashes are reported as fact 17 through reportThrowable.
            ErrorReporter reporter = Observability::reportThrowable;
            // Install the reporting wrapper around the default handler only once per process.
            synchronized (UncaughtHooks.lock) {
                if (!UncaughtHooks.installed) {
                    // The current default handler is wrapped rather than replaced, so it still
                    // runs after reporting.
                    Thread.setDefaultUncaughtExceptionHandler(UncaughtHooks.wrapUncaughtHandler(
                            Thread.getDefaultUncaughtExceptionHandler(), reporter));
                    UncaughtHooks.installed = true;
                }
            }
        } catch (Throwable ignored) {
            session = null;
        } finally {
            initializing.set(false);
        }
    }

    /**
     * Applies a new endpoint, event allow and block lists and batch size to the live core and
     * restarts delivery; before start it does nothing. The core's own device id and common fields
     * are passed back unchanged.
     */
    public static void configureTelemetry(String url, List<String> allowedEvents,
                                          List<String> blockedEvents, int batchSize) {
        ObservabilityContext current = session;
        if (current == null) return;
        TelemetryDispatcher core = current.core;
        // Holding the core's monitor keeps two concurrent calls from interleaving the reset,
        // schedule and flush below.
        synchronized (core) {
            // When configure returns false the core is not restarted.
            if (!core.configure(url, core.deviceId, batchSize, allowedEvents, blockedEvents, core.commonFields)) {
                return;
            }
            // Order after a successful configure: enable, drop any pending retry, unpause, arm the
            // deadline flush, then flush right away.
            core.enabled = true;
            core.cancelRetry();
            core.paused = false;
            core.scheduleDeadlineFlush();
            core.flush(true, false);
        }
    }

    /**
     * Null or empty names are ignored. Properties are copied, so the caller's map is not changed;
     * kv is read as alternating key and value, e.g. ("slot", "a", "n", null, 7) adds slot=a, skips
     * n because its value is null, and ignores the unpaired trailing 7.
     */
    public static void logEvent(String event, Map<String, Object> properties, Object... kv) {
        if (event == null || event.isEmpty()) return;
        Map<String, Object> fields = properties == null ? new HashMap<>() : new HashMap<>(properties);
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i] instanceof String && kv[i + 1] != null) fields.put((String) kv[i], kv[i + 1]);
        }
        // The reposted task uses the two-argument overload with an empty kv array, since the pairs
        // are already merged into fields.
        Runnable dispatch = () -> logEvent(event, fields);
        // If postToWorker refuses the task, the work runs inline on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()
                && DirichletRuntime.getInstance().postToWorker(dispatch)) {
            return;
        }
        ObservabilityContext current = session;
        try {
            if (current != null) {
                // Only a positive code with data yields a derived event; any failure in this call
                // is swallowed so the core enqueue below still runs.
                RuntimeResponse response = RuntimeBridge.invoke(11, new JSONObject()
                        .put("product", "adn")
                        .put("source_event", event)
                        .put("event_time_ms", System.currentTimeMillis())
                        .put("os_type", "android")
                        .put("media_id", String.valueOf(current.mediaId))
                        .put("adn_did", getDeviceId(current))
                        .put("fields", new JSONObject(fields)));
                if (response.code > 0 && response.data != null) {
                    trackEvent(response.data.optJSONObject("event"));
                }
            }
        } catch (Throwable ignored) {}
        // Session is read again because the runtime call may have taken time; a null session, a
        // disabled core or a null projection drops the event.
        ObservabilityContext latest = session;
        if (latest == null || !latest.core.enabled) return;
        // With includeOrigin false the properties go in as event fields and may be replaced by the
        // runtime projection.
        HashMap<String, Object> projection = buildFields(latest, fields, false);
        if (projection != null) latest.core.enqueue(event, projection, false);
    }

    public static void logEvent(String event, Map<String, Object> properties) {
        logEvent(event, properties, new Object[0]);
    }

    /**
     * Same flow as logEvent but keyed by a fact id; ids of 0 or less are dropped, and the fields
     * end in sendToCore rather than the core's event queue.
     */
    public static void logFact(int factId, Map<String, Object> properties, Object... kv) {
        if (factId <= 0) return;
        HashMap<String, Object> fields = properties == null ? new HashMap<>() : new HashMap<>(properties);
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i] instanceof String && kv[i + 1] != null) fields.put((String) kv[i], kv[i + 1]);
        }
        Runnable dispatch = () -> logFact(factId, fields);
        if (Looper.myLooper() == Looper.getMainLooper()
                && DirichletRuntime.getInstance().postToWorker(dispatch)) {
            return;
        }
        ObservabilityContext current = session;
        try {
            if (current != null) {
                RuntimeResponse response = RuntimeBridge.invoke(11, new JSONObject()
                        .put("product", "adn")
                        .put("source_fact", factId)
                        .put("event_time_ms", System.currentTimeMillis())
                        .put("os_type", "android")
                        .put("media_id", String.valueOf(current.mediaId))
                        .put("adn_did", getDeviceId(current))
                        .put("fields", new JSONObject(fields)));
                if (response.code > 0 && response.data != null) {
                    trackEvent(response.data.optJSONObject("event"));
                }
            }
        } catch (Throwable ignored) {}
        // Runs even when the runtime call failed; with no session sendToCore just returns false.
        sendToCore(factId, fields);
    }

    public static void logFact(int factId, Map<String, Object> properties) {
        logFact(factId, properties, new Object[0]);
    }

    /**
     * Sends fact 6. Without a throwable only params are sent; with one, the error name, class,
     * message (the text "null" when absent) and full stack trace are added. params must not be
     * null, as the HashMap copy constructor rejects it.
     */
    public static void logError(String errorName, Throwable tr, HashMap<String, Object> params) {
        Map<String, Object> fields = new HashMap<>(params);
        if (tr != null) {
            StringWriter stack = new StringWriter();
            tr.printStackTrace(new PrintWriter(stack));
            fields.put("internal_error_name", errorName);
            fields.put("internal_error_message", String.valueOf(tr.getMessage()));
            fields.put("error_type", tr.getClass().getName());
            fields.put("error_message", String.valueOf(tr.getMessage()));
            fields.put("error_stack", stack.toString());
        }
        logFact(6, fields, new Object[0]);
    }

    /**
     * Returns false for a null message, else whatever trackForFlush returns. Its projector runs
     * buildFields with includeOrigin true, so with no session the projection gets an empty
     * context.
     */
    public static boolean trackEvent(JSONObject message) {
        if (message == null) return false;
        ObservabilityContext current = session;
        // With no session, trackForFlush receives a null core.
        return TelemetryDispatcher.trackForFlush(current == null ? null : current.core, message,
                properties -> buildFields(current, properties, true), RuntimeBridge::invoke);
    }

    /**
     * Returns true only when the fact reached the Rust queue. enabled is checked again after
     * buildFields because that call goes through native and runtime code, during which another
     * thread can disable the core.
     */
    public static boolean sendToCore(int factId, HashMap<String, Object> properties) {
        ObservabilityContext current = session;
        if (current == null || !current.core.enabled) return false;
        HashMap<String, Object> fields = buildFields(current, properties, false);
        if (fields == null) return false;
        TelemetryDispatcher core = current.core;
        if (!core.enabled || factId <= 0) return false;
        try {
            HashMap<String, Object> fact = new HashMap<>(fields);
            // Works on a copy, so the projected map is left unchanged.
            fact.remove("oaid");
            fact.remove("oaid_manufacturer");
            fact.put("network_type", NetworkMonitor.instance.networkType);
            String serialized = TelemetryDispatcher.toJson(fact, false).toString();
            boolean queued = RustTelemetryBridge.trackFact(factId, 1, core.clientId, serialized);
            // A queued fact arms the deadline flush.
            if (queued) core.scheduleDeadlineFlush();
            return queued;
        } catch (Throwable ignored) {
            // Any serializing or queuing failure disables the core, so later sendToCore and
            // logEvent calls return early until configureTelemetry enables it again.
            core.enabled = false;
            return false;
        }
    }

    /**
     * Used by the uncaught-exception wrapper. The stack trace goes under "error" as fact 17 and is
     * empty for a null throwable; only when it was queued is the core flushed at once.
     */
    public static void reportThrowable(Throwable throwable) {
        HashMap<String, Object> properties = new HashMap<>();
        StringWriter stack = new StringWriter();
        if (throwable != null) throwable.printStackTrace(new PrintWriter(stack));
        properties.put("error", stack.toString());
        if (sendToCore(17, properties)) {
            ObservabilityContext current = session;
            if (current != null) current.core.flush(true, true);
        }
    }

    /** Asks the Rust telemetry core to project context, origin and event fields into one map. */
    public static HashMap<String, Object> buildPayload(HashMap<String, Object> context,
                                                       Map<String, Object> origin,
                                                       Map<String, Object> event) {
        // Null origin or event become empty objects, while context must be non-null. An empty
        // reply or any exception, including a malformed reply, yields null, which callers treat as
        // drop.
        try {
            JSONObject request = new JSONObject()
                    .put("profile", "android")
                    .put("context", new JSONObject(context))
                    .put("origin", new JSONObject(origin == null ? new HashMap<>() : origin))
                    .put("event", new JSONObject(event == null ? new HashMap<>() : event));
            String json = RustTelemetryBridge.projectFields(request.toString());
            if (json.isEmpty()) return null;
            return TelemetryDispatcher.toMap(new JSONObject(json));
        } catch (Throwable throwable) {
            return null;
        }
    }

    /** Passes properties as origin when includeOrigin is set; otherwise as event, then lets the runtime project them. */
    public static HashMap<String, Object> buildFields(ObservabilityContext current,
                                                      Map<String, Object> properties,
                                                      boolean includeOrigin) {
        // The context holds media id and device id only when a session is given.
        HashMap<String, Object> context = new HashMap<>();
        if (current != null) {
            context.put("media_id", current.mediaId);
            context.put("adn_did", getDeviceId(current));
        }
        HashMap<String, Object> payload = includeOrigin
                ? buildPayload(context, properties, null)
                : buildPayload(context, null, properties);
        // Origin projections are returned as they are. Event projections go to runtime operation
        // 8, whose "fields" object, when present, replaces the payload's contents in place; if the
        // runtime fails, the Rust projection is kept.
        if (payload == null || includeOrigin) return payload;
        try {
            RuntimeResponse response = RuntimeBridge.invoke(8, new JSONObject()
                    .put("product", "adn")
                    .put("event_time_ms", System.currentTimeMillis())
                    .put("fields", new JSONObject(payload)));
            JSONObject projected = response.code > 0 && response.data != null
                    ? response.data.optJSONObject("fields") : null;
            if (projected != null) {
                payload.clear();
                payload.putAll(TelemetryDispatcher.toMap(projected));
            }
        } catch (Throwable ignored) {}
        return payload;
    }

    /**
     * Never returns null: a missing id or any lookup failure gives an empty string.
     */
    public static String getDeviceId(ObservabilityContext context) {
        try {
            String deviceId = AdIdentifierProvider.getInstance(context.context).getAdnDid();
            return deviceId == null ? "" : deviceId;
        } catch (Throwable ignored) {
            return "";
        }
    }
}
