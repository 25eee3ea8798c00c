/*
 * Buffers telemetry events through RustTelemetryBridge, saves the bridge's queue snapshot to
 * SharedPreferences, and posts prepared batches over HTTP on a single-thread scheduled executor.
 * Events come in through trackForFlush or enqueue. Their fields are cleaned by toJson and handed
 * to the bridge, and then the queue is persisted and a deadline flush may be scheduled. flush lets
 * only one FlushTask be submitted at a time, using the flushing, flushPending and forcePending
 * flags under the object's lock. deliverBatches works through the bridge's prepared batches and
 * reports each result back to the bridge; it returns a retry delay, or disables the dispatcher
 * when no usable receipt comes back.
 */
package com.tapsdk.tapad.internal.telemetry;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.tapsdk.tapad.internal.network.utils.DefaultHostnameVerifier;

/**
 * 上报调度器，Rust 负责事件排队、过滤策略、批次编码、发送批次选择和重试计划。
 */
public final class TelemetryDispatcher {
    /**
     * A connect or read that exceeds 30 seconds throws SocketTimeoutException, which
     * deliverBatches reports as DELIVERY_TIMEOUT.
     */
    private static final int HTTP_CONNECT_TIMEOUT_MS = 30_000;
    private static final int HTTP_READ_TIMEOUT_MS = 30_000;
    /**
     * SharedPreferences file that holds the queue snapshot, stored under the key built by
     * queueKey.
     */
    private static final String TELEMETRY_QUEUE_PREFS = "tapad_rust_telemetry_queue";
    /**
     * enqueue compares the event code with this value. On a match, toJson keeps an ss_base64
     * string of up to 2,097,152 chars whole and drops a longer one, instead of cutting it to 4096
     * chars.
     */
    private static final String EVENT_UPDATE_SS = "bff5f677";
    /**
     * Sent as the X-Code header on each batch POST.
     */
    private static final String X_CODE = "50301008";

    /**
     * Kinds passed to finishDelivery: an HTTP status came back, the request failed, there was no
     * URL or body to send, or the socket timed out.
     */
    private static final int DELIVERY_HTTP_RESPONSE = 0;
    private static final int DELIVERY_CONNECT_ERROR = 1;
    private static final int DELIVERY_EMPTY_DELIVERY = 2;
    private static final int DELIVERY_TIMEOUT = 3;

    public final Context appContext;
    public final ScheduledExecutorService executor;
    public final String clientId;
    public final String deviceId;
    public final Map<String, Object> commonFields;

    /**
     * Delay before a scheduled deadline flush. configure sets it from the bridge's delivery
     * policy, and any positive delivery_deadline_ms in a delivery receipt refreshes it. It is
     * volatile because deliverBatches writes it from the executor thread.
     */
    public volatile long deliveryDeadlineMs;

    /**
     * Set from configure in the constructor, and cleared when enqueue throws or deliverBatches
     * gets no usable receipt.
     */
    public volatile boolean enabled;
    /**
     * While set, flush drops requests unless ignorePause is passed, and scheduleDeadlineFlush arms
     * no timer.
     */
    public volatile boolean paused;

    /**
     * flushing marks that a FlushTask has been submitted. flushPending and forcePending record
     * requests that arrived meanwhile, and forcePending remembers whether any of them asked for a
     * forced flush. flush writes all three under the object's lock.
     */
    public volatile boolean flushPending;
    public volatile boolean forcePending;
    public volatile boolean flushing;

    /**
     * At most one pending deadline flush. scheduleDeadlineFlush does not arm a new one while this
     * or retryFuture is still pending.
     */
    public ScheduledFuture<?> deadlineFuture;

    /**
     * At most one pending retry. scheduleRetry keeps an existing one instead of rescheduling it
     * with a new delay.
     */
    public ScheduledFuture<?> retryFuture;

    public TelemetryDispatcher(
            Context context,
            String deviceId,
            HashMap<String, Object> commonFields,
            boolean debug
    ) {
        clientId = "tap_adn";
        appContext = context.getApplicationContext();
        // A null device ID becomes the empty string before it reaches configure.
        this.deviceId = deviceId != null ? deviceId : "";
        // The map is copied and wrapped, so later changes the caller makes to its HashMap do not
        // reach the fields used here.
        this.commonFields = Collections.unmodifiableMap(new HashMap<>(commonFields));
        // One worker thread runs the submitted flush tasks and the scheduled deadline and retry
        // tasks, so none of them run at the same time.
        executor = Executors.newSingleThreadScheduledExecutor();
        // The dispatcher is enabled only if configure returns true, which also requires a positive
        // delivery deadline from the policy. The server URL comes later, from the core's config
        // through Observability.configureTelemetry.
        enabled = configure(
                "",
                this.deviceId,
                20,
                Collections.emptyList(),
                Collections.emptyList(),
                this.commonFields
        );
        if (enabled) {
            // Restore the persisted queue; only a successful restore triggers a flush.
            synchronized (this) {
                if (appContext == null) {
                    return;
                }
                // Reads the snapshot that persistQueue last wrote. A missing key yields the empty
                // default, and the restore is skipped.
                String snapshot = appContext.getSharedPreferences(
                        TELEMETRY_QUEUE_PREFS,
                        Context.MODE_PRIVATE).getString(queueKey(), "");
                if (snapshot == null || snapshot.length() == 0 || "[]".equals(snapshot)) {
                    return;
                }
                // A snapshot the bridge refuses is deleted, so the same data is not offered again
                // on the next start.
                if (!RustTelemetryBridge.restore(clientId, snapshot)) {
                    appContext.getSharedPreferences(
                            TELEMETRY_QUEUE_PREFS,
                            Context.MODE_PRIVATE).edit().remove(queueKey()).apply();
                    return;
                }
            }
            // Passing forceFlush=true cancels any pending deadline and starts an immediate flush of
            // the restored events.
            flush(true, false);
        }
    }

    /**
     * Reads event_hash, fields, apply_filters and delivery_token from the event, optionally
     * rewrites the fields through transformer, and enqueues them. If apply_filters is true, the
     * event takes enqueue's filtered path (raw=false); if it is absent or false, it takes the raw
     * path. The callback fires only for a non-empty delivery_token. It receives false for a null
     * or disabled dispatcher, missing fields, a null transform result, a rejection or any thrown
     * error. A null event returns false with no callback.
     */
    public static boolean trackForFlush(
            TelemetryDispatcher dispatcher,
            JSONObject event,
            PayloadTransformer transformer,
            DeliveryReceiptCallback callback
    ) {
        boolean success = false;
        if (event == null) {
            return false;
        }
        String deliveryToken = event.optString("delivery_token", "");
        try {
            String eventCode = event.optString("event_hash", "");
            JSONObject rawFields = event.optJSONObject("fields");
            if (dispatcher != null && dispatcher.enabled && rawFields != null) {
                HashMap<String, Object> rawFieldMap = toMap(rawFields);
                // A transformer that returns null drops the event; success stays false and the
                // receipt still reports it.
                Map<String, Object> fields = transformer != null
                        ? transformer.transform(rawFieldMap)
                        : rawFieldMap;
                if (fields != null) {
                    boolean applyFilters = event.optBoolean("apply_filters", false);
                    boolean accepted = applyFilters
                            ? dispatcher.enqueue(eventCode, fields, false)
                            : dispatcher.enqueue(eventCode, fields, true);
                    // A rejected event triggers a flush with forceFlush=true, to drain what is
                    // already queued.
                    if (!accepted) {
                        dispatcher.flush(true, false);
                    }
                    success = accepted;
                }
            }
        } catch (Throwable ignored) {
            // Keep the delivery token flow alive; failed queue insertion is reported below.
        }
        if (!deliveryToken.isEmpty() && callback != null) {
            try {
                callback.onReceipt(deliveryToken, success);
            } catch (Throwable ignored) {
                // Callback failures are ignored.
            }
        }
        return success;
    }

    /**
     * Returns the bridge's accept decision. raw picks trackRaw over track. The fields are copied
     * first, so the caller's map is left as it was. For example, {oaid: x, a: 1} is sent as {a: 1,
     * network_type: current type}.
     */
    public final boolean enqueue(String eventCode, Map<String, Object> fields, boolean raw) {
        if (!enabled || eventCode == null || eventCode.length() == 0) {
            return false;
        }

        try {
            HashMap<String, Object> merged = new HashMap<>(fields);
            merged.remove("oaid");
            merged.remove("oaid_manufacturer");
            // network_type is overwritten with the value NetworkMonitor holds at enqueue time,
            // even if the caller supplied one.
            merged.put("network_type", NetworkMonitor.instance.networkType);

            JSONObject body = toJson(merged, EVENT_UPDATE_SS.equals(eventCode));
            boolean accepted;
            if (raw) {
                accepted = RustTelemetryBridge.trackRaw(
                        clientId,
                        eventCode,
                        body.toString(),
                        1);
            } else {
                accepted = RustTelemetryBridge.track(
                        clientId,
                        eventCode,
                        body.toString(),
                        1);
            }
            // Only an accepted event persists the queue and may arm a deadline flush.
            if (accepted) {
                scheduleDeadlineFlush();
            }
            return accepted;
        } catch (Throwable ignored) {
            enabled = false;
            return false;
        }
    }

    /**
     * Persists first so that the snapshot includes the event just accepted, then requests a
     * non-forced flush. The deadline timer is a fallback. It is armed only when neither a deadline
     * nor a retry is pending, so new events do not add a second timer during a retry backoff.
     */
    public final void scheduleDeadlineFlush() {
        persistQueue();
        flush(false, false);
        if (paused) {
            return;
        }
        synchronized (this) {
            // Without a positive deadline, no timer is armed.
            if (executor == null || deliveryDeadlineMs <= 0) {
                return;
            }
            if (deadlineFuture != null && !deadlineFuture.isDone()) {
                return;
            }
            if (retryFuture != null && !retryFuture.isDone()) {
                return;
            }
            deadlineFuture = executor.schedule(
                    new DeadlineFlushTask(this),
                    deliveryDeadlineMs,
                    TimeUnit.MILLISECONDS
            );
        }
    }

    public final void flush(boolean forceFlush, boolean ignorePause) {
        if (!enabled || executor == null) {
            return;
        }

        // A forced request cancels the pending deadline timer even when the flush itself is then
        // dropped because of pause or a flush already in progress.
        if (forceFlush) {
            cancelDeadline();
        }

        synchronized (this) {
            // Unless ignorePause is set, flushes are dropped while paused.
            if (!ignorePause && paused) {
                return;
            }
            // Only one FlushTask runs at a time. A request that arrives meanwhile is folded into
            // flushPending, and forceFlush into forcePending.
            if (flushing) {
                flushPending = true;
                forcePending = forcePending || forceFlush;
                return;
            }
            // Claims the single flush slot and clears the pending flags, because this submission
            // covers those requests.
            flushing = true;
            flushPending = false;
            forcePending = false;
        }

        // Submitted after the lock is released, so the executor call does not run while holding
        // the dispatcher's monitor.
        executor.execute(new FlushTask(this, forceFlush));
    }

    public final synchronized void cancelDeadline() {
        if (deadlineFuture != null) {
            // cancel(false) lets a deadline task that has already started run to the end; only a
            // task that has not started yet is stopped.
            deadlineFuture.cancel(false);
            deadlineFuture = null;
        }
    }

    public final synchronized void cancelRetry() {
        if (retryFuture != null) {
            retryFuture.cancel(false);
            retryFuture = null;
        }
    }

    public static void scheduleRetry(TelemetryDispatcher dispatcher, long retryDelayMs) {
        synchronized (dispatcher) {
            // A non-positive delay schedules nothing, and an unfinished retry is kept as it is.
            if (dispatcher.executor == null || retryDelayMs <= 0) {
                return;
            }
            if (dispatcher.retryFuture != null && !dispatcher.retryFuture.isDone()) {
                return;
            }
            dispatcher.retryFuture = dispatcher.executor.schedule(
                    new RetryFlushTask(dispatcher),
                    retryDelayMs,
                    TimeUnit.MILLISECONDS
            );
        }
    }

    // Sends batches until Rust has nothing left to send or asks for a retry delay.
    public static long deliverBatches(TelemetryDispatcher dispatcher, boolean force) {
        // Each pass asks the bridge for one prepared batch, using beginFlush when forced and
        // beginFlushIfNeeded otherwise. A success or drop receipt continues the loop. A retry
        // receipt ends it by returning the delay.
        while (dispatcher.enabled) {
            String preparedJson = force
                    ? RustTelemetryBridge.beginFlush(dispatcher.clientId)
                    : RustTelemetryBridge.beginFlushIfNeeded(dispatcher.clientId);
            // An empty string means there is nothing to send, and 0 tells the caller that no retry
            // is needed.
            if (preparedJson.length() == 0) {
                return 0L;
            }

            String serverUrl = "";
            String postBody = "";
            DeliveryResult delivery = null;
            try {
                JSONObject prepared = new JSONObject(preparedJson);
                serverUrl = prepared.optString("server_url", "");
                postBody = prepared.optString("post_body", "");
                // A batch with no URL or no body is not posted; it goes to finishDelivery as an
                // empty delivery.
                if (serverUrl.length() == 0 || postBody.length() == 0) {
                    delivery = new DeliveryResult(DELIVERY_EMPTY_DELIVERY, -1, "");
                } else {
                    HttpURLConnection connection = null;
                    try {
                        connection = (HttpURLConnection) new URL(serverUrl).openConnection();
                        // HTTPS connections check host names with
                        // DefaultHostnameVerifier.INSTANCE.
                        if (connection instanceof HttpsURLConnection) {
                            ((HttpsURLConnection) connection).setHostnameVerifier(DefaultHostnameVerifier.INSTANCE);
                        }
                        connection.setConnectTimeout(HTTP_CONNECT_TIMEOUT_MS);
                        connection.setReadTimeout(HTTP_READ_TIMEOUT_MS);
                        connection.setUseCaches(false);
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Content-Type", "text/plain");
                        connection.addRequestProperty("X-Code", X_CODE);

                        OutputStream outputStream = connection.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(
                                new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)
                        );
                        writer.write(postBody);
                        writer.flush();
                        writer.close();
                        outputStream.close();

                        // Every status, including 4xx and 5xx, is passed on with its body as an
                        // HTTP response; the outcome in the bridge's receipt then decides between
                        // retry, success and drop.
                        int statusCode = connection.getResponseCode();
                        String response = readResponse(connection);
                        delivery = new DeliveryResult(DELIVERY_HTTP_RESPONSE, statusCode, response);
                    } catch (SocketTimeoutException ignored) {
                        delivery = new DeliveryResult(DELIVERY_TIMEOUT, -1, "");
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
            } catch (Throwable ignored) {
                delivery = new DeliveryResult(DELIVERY_CONNECT_ERROR, -1, "");
            }

            // A plan is made only for outcome success or drop (delay 0), or for retry with a
            // positive retry_delay_ms. Any other receipt, an empty receipt or a parse failure
            // leaves plan null. Example: {outcome: retry, retry_delay_ms: 5000} persists the queue
            // and returns 5000, while {outcome: retry, retry_delay_ms: 0} disables the dispatcher.
            DeliveryPlan plan = null;
            try {
                String receiptJson = RustTelemetryBridge.finishDelivery(
                        delivery.kind,
                        delivery.statusCode,
                        dispatcher.clientId,
                        delivery.body
                );
                if (receiptJson.length() != 0) {
                    JSONObject receipt = new JSONObject(receiptJson);
                    String outcome = receipt.optString("outcome", "");
                    long retryDelayMs = receipt.optLong("retry_delay_ms", 0L);
                    long deliveryDeadlineMs = receipt.optLong("delivery_deadline_ms", 0L);
                    // Only a positive value replaces the deadline, so a receipt without one keeps
                    // the old delay for later scheduleDeadlineFlush calls.
                    if (deliveryDeadlineMs > 0) {
                        dispatcher.deliveryDeadlineMs = deliveryDeadlineMs;
                    }
                    if ("retry".equals(outcome)) {
                        if (retryDelayMs > 0L) {
                            plan = new DeliveryPlan(retryDelayMs);
                        }
                    } else if ("success".equals(outcome) || "drop".equals(outcome)) {
                        plan = new DeliveryPlan(0L);
                    }
                }
            } catch (Throwable ignored) {
            }
            if (plan == null) {
                dispatcher.enabled = false;
                return 0L;
            }
            // The queue is persisted after each settled batch, so a restart restores only what the
            // bridge still holds.
            dispatcher.persistQueue();
            if (plan.retryDelayMs > 0) {
                return plan.retryDelayMs;
            }
        }
        return 0L;
    }

    /**
     * Returns the body as UTF-8 text. When getInputStream throws, as HttpURLConnection does for
     * error statuses, it reads the error stream instead. It returns an empty string when neither
     * stream is available or reading fails.
     */
    public static String readResponse(HttpURLConnection connection) {
        InputStream inputStream = null;
        try {
            inputStream = connection.getInputStream();
        } catch (Throwable ignored) {
            inputStream = connection.getErrorStream();
        }
        if (inputStream == null) {
            return "";
        }
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            int readed;
            byte[] buffer = new byte[1024];
            while ((readed = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, readed);
            }
            return new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
        } catch (Throwable ignored) {
            return "";
        } finally {
            try {
                inputStream.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Builds the client config and passes it to the bridge. On success, the bridge's delivery
     * policy must give a positive delivery_deadline_ms; if it does not, the IllegalStateException
     * is caught here and false is returned, even though the bridge already accepted the config.
     */
    public final boolean configure(
            String serverUrl,
            String deviceId,
            int batchSize,
            List<String> allowedEvents,
            List<String> blockedEvents,
            Map<String, Object> commonFields
    ) {
        try {
            JSONObject config = buildConfig(
                    clientId,
                    serverUrl,
                    deviceId,
                    batchSize,
                    allowedEvents,
                    blockedEvents,
                    commonFields
            );
            boolean configured = RustTelemetryBridge.configure(config.toString());
            if (configured) {
                String policyJson = RustTelemetryBridge.deliveryPolicy(clientId);
                JSONObject policy = policyJson.length() > 0 ? new JSONObject(policyJson) : null;
                long policyDeliveryDeadlineMs = policy != null
                        ? policy.optLong("delivery_deadline_ms", 0L)
                        : 0L;
                if (policyDeliveryDeadlineMs <= 0) {
                    throw new IllegalStateException("Rust delivery policy is unavailable");
                }
                deliveryDeadlineMs = policyDeliveryDeadlineMs;
            }
            return configured;
        } catch (Throwable e) {
            return false;
        }

    }

    /**
     * An empty or "[]" snapshot removes the key instead of storing an empty queue, matching the
     * constructor's restore check that skips those values. apply() writes in the background.
     */
    public final synchronized void persistQueue() {
        if (appContext == null || !enabled) {
            return;
        }
        String snapshot = RustTelemetryBridge.snapshot(clientId);
        android.content.SharedPreferences.Editor editor = appContext.getSharedPreferences(
                TELEMETRY_QUEUE_PREFS,
                Context.MODE_PRIVATE).edit();
        if (snapshot.length() == 0 || "[]".equals(snapshot)) {
            editor.remove(queueKey());
        } else {
            editor.putString(queueKey(), snapshot);
        }
        editor.apply();
    }

    /**
     * Replaces each char outside a-z, A-Z, 0-9, _ and - with _. So tap_adn gives queue_tap_adn,
     * a.b gives queue_a_b, and an empty or null id gives queue_default.
     */
    public final String queueKey() {
        StringBuilder safeClientId = new StringBuilder();
        if (clientId == null || clientId.length() == 0) {
            safeClientId.append("default");
        } else {
            for (int i = 0; i < clientId.length(); i++) {
                char ch = clientId.charAt(i);
                if ((ch >= 'a' && ch <= 'z')
                        || (ch >= 'A' && ch <= 'Z')
                        || (ch >= '0' && ch <= '9')
                        || ch == '_'
                        || ch == '-') {
                    safeClientId.append(ch);
                } else {
                    safeClientId.append('_');
                }
            }
        }
        return "queue_" + safeClientId;
    }

    public static JSONObject buildConfig(
            String clientId,
            String serverUrl,
            String deviceId,
            int batchSize,
            List<String> allowedEvents,
            List<String> blockedEvents,
            Map<String, Object> commonFields
    ) throws JSONException {
        JSONObject client = new JSONObject();
        client.put("enabled", true);
        client.put("client_id", clientId);
        client.put("server_url", serverUrl);
        client.put("device_id", deviceId != null ? deviceId : "");
        // batch_size is clamped to at least 1, so 0 or -5 becomes 1.
        client.put("batch_size", Math.max(batchSize, 1));
        // The offset of the default zone right now, including daylight saving, in whole minutes.
        // For example, UTC+8 gives 28,800,000 ms / 60000 = 480.
        client.put("timezone_offset_minutes", TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000);

        // Event names are trimmed and null or blank entries are skipped, so [" a ", "", null]
        // yields ["a"].
        JSONArray allowedArray = new JSONArray();
        if (allowedEvents != null) {
            for (String allowedEvent : allowedEvents) {
                if (allowedEvent != null && allowedEvent.trim().length() > 0) {
                    allowedArray.put(allowedEvent.trim());
                }
            }
        }
        client.put("allowed_events", allowedArray);

        JSONArray blockedArray = new JSONArray();
        if (blockedEvents != null) {
            for (String blockedEvent : blockedEvents) {
                if (blockedEvent != null && blockedEvent.trim().length() > 0) {
                    blockedArray.put(blockedEvent.trim());
                }
            }
        }
        client.put("blocked_events", blockedArray);
        // Common fields go through the same toJson cleaning as event bodies, without the ss_base64
        // exception.
        client.put("common_fields", toJson(commonFields, false));
        return client;
    }

    /**
     * Copies only the top-level keys. Nested JSONObject or JSONArray values are kept as they are,
     * and JSON nulls are dropped.
     */
    public static HashMap<String, Object> toMap(JSONObject jsonObject) {
        HashMap<String, Object> fields = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jsonObject.opt(key);
            if (value == null || value == JSONObject.NULL) {
                continue;
            }
            fields.put(key, value);
        }
        return fields;
    }

    /**
     * Keeps only Boolean, Integer, Long, Double and String values. Other types, including Float,
     * nested JSON and maps, are dropped, along with blank keys and nulls. Returns an empty object
     * for a null or empty map.
     */
    public static JSONObject toJson(Map<String, Object> fields, boolean dropOversizedSsBase64) {
        JSONObject jsonObject = new JSONObject();
        if (fields == null || fields.isEmpty()) {
            return jsonObject;
        }
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            String key = entry.getKey();
            if (key == null || key.trim().length() == 0) {
                continue;
            }
            Object value = entry.getValue();
            if (dropOversizedSsBase64 && "ss_base64".equals(key) && value instanceof String) {
                String ssBase64 = (String) value;
                // With the flag set, ss_base64 is never truncated: it is kept whole up to
                // 2,097,152 chars and dropped above that.
                value = ssBase64.length() <= 2 * 1024 * 1024 ? ssBase64 : null;
            } else if (value == null || value == JSONObject.NULL) {
                value = null;
            } else if (value instanceof String) {
                String stringValue = (String) value;
                // Other strings longer than 4096 chars are cut to 4096, or to 4095 when char index
                // 4095 is a high surrogate, so a surrogate pair is not split. Example: a 5000-char
                // string with an emoji starting at index 4095 keeps 4095 chars.
                value = stringValue.length() <= 4096
                        ? stringValue
                        : new String(stringValue.toCharArray(),
                        0,
                        Character.isHighSurrogate(stringValue.charAt(4095)) ? 4095 : 4096);
            } else if (!(value instanceof Boolean)
                    && !(value instanceof Integer)
                    && !(value instanceof Long)
                    && !(value instanceof Double)) {
                value = null;
            }
            if (value == null) {
                continue;
            }
            // If put throws, for example for a NaN or infinite Double, only that key is skipped.
            try {
                jsonObject.put(key, value);
            } catch (Throwable ignored) {
            }
        }
        return jsonObject;
    }
}
