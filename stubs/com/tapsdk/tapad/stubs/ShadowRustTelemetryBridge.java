package com.tapsdk.tapad.stubs;

import com.tapsdk.tapad.internal.telemetry.RustTelemetryBridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the native telemetry core behind RustTelemetryBridge's native methods (the engine
 * library cannot be had here). A Robolectric shadow, registered in robolectric.properties, that
 * plays the core plainly: it keeps each client's configuration and queued events and facts in
 * memory, projects fields by merging context, origin and event objects, hands out the queued
 * batch with a cycle id when a flush begins, and drops that batch when its delivery got a 2xx.
 */
@Implements(value = RustTelemetryBridge.class, isInAndroidSdk = false)
public class ShadowRustTelemetryBridge {
    /** Deadline the core asks for when the config sets none. */
    static final long DEFAULT_DELIVERY_DEADLINE_MS = 5_000L;
    /** First retry delay; doubled for each further failure of the same batch. */
    static final long BASE_RETRY_DELAY_MS = 1_000L;

    static final class Client {
        JSONObject config;
        final List<JSONObject> queue = new ArrayList<>();
        List<JSONObject> inFlight;
        long cycleId;
        int failures;
    }

    static final Map<String, Client> clients = new HashMap<>();
    static long nextCycleId = 1;

    /** Forgets every client; tests call it so one test's queue does not reach the next. */
    public static synchronized void reset() {
        clients.clear();
        nextCycleId = 1;
    }

    /** The queued (not yet delivered) entries of a client, for tests to look at. */
    public static synchronized List<JSONObject> queued(String clientId) {
        Client client = clients.get(clientId);
        List<JSONObject> all = new ArrayList<>();
        if (client != null) {
            if (client.inFlight != null) all.addAll(client.inFlight);
            all.addAll(client.queue);
        }
        return all;
    }

    @Implementation
    protected static synchronized boolean nativeConfigure(String configJson) {
        try {
            JSONObject config = new JSONObject(configJson);
            String clientId = config.optString("client_id", "");
            if (clientId.isEmpty() || !config.optBoolean("enabled", false)) return false;
            clients.computeIfAbsent(clientId, id -> new Client()).config = config;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Implementation
    protected static synchronized String nativeDeliveryPolicy(String clientId) {
        Client client = clients.get(clientId);
        if (client == null) return "";
        return "{\"delivery_deadline_ms\":" + deadline(client) + "}";
    }

    @Implementation
    protected static synchronized boolean nativeRestore(String clientId, String snapshotJson) {
        Client client = clients.get(clientId);
        if (client == null) return false;
        try {
            JSONArray entries = new JSONArray(snapshotJson);
            for (int i = 0; i < entries.length(); i++) client.queue.add(entries.getJSONObject(i));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Implementation
    protected static synchronized String nativeSnapshot(String clientId) {
        return new JSONArray(queued(clientId)).toString();
    }

    /** Filtered: the config's allowed and blocked event lists apply. */
    @Implementation
    protected static synchronized boolean nativeTrack(String clientId, String eventCode, String propsJson, int level) {
        Client client = clients.get(clientId);
        if (client == null) return false;
        JSONArray allowed = client.config.optJSONArray("allowed_events");
        JSONArray blocked = client.config.optJSONArray("blocked_events");
        if (allowed != null && allowed.length() > 0 && !contains(allowed, eventCode)) return false;
        if (blocked != null && contains(blocked, eventCode)) return false;
        return enqueue(client, "event", eventCode, propsJson, level);
    }

    @Implementation
    protected static synchronized boolean nativeTrackRaw(String clientId, String eventCode, String propsJson, int level) {
        Client client = clients.get(clientId);
        return client != null && enqueue(client, "event", eventCode, propsJson, level);
    }

    @Implementation
    protected static synchronized boolean nativeTrackFact(String clientId, int schemaId, String propsJson, int level) {
        Client client = clients.get(clientId);
        return client != null && schemaId > 0 && enqueue(client, "fact", schemaId, propsJson, level);
    }

    /** Later objects override earlier ones: context, then origin, then event. */
    @Implementation
    protected static String nativeProjectFields(String requestJson) {
        try {
            JSONObject request = new JSONObject(requestJson);
            JSONObject merged = new JSONObject();
            for (String part : new String[]{"context", "origin", "event"}) {
                JSONObject object = request.optJSONObject(part);
                if (object == null) continue;
                for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    merged.put(key, object.get(key));
                }
            }
            return merged.toString();
        } catch (Exception e) {
            return "";
        }
    }

    @Implementation
    protected static synchronized String nativeBeginFlush(String clientId) {
        return begin(clientId, true);
    }

    /** Only once a whole batch is queued. */
    @Implementation
    protected static synchronized String nativeBeginFlushIfNeeded(String clientId) {
        return begin(clientId, false);
    }

    @Implementation
    protected static synchronized String nativeFinishDelivery(String clientId, int deliveryKind, int httpStatus, String body) {
        Client client = clients.get(clientId);
        if (client == null || client.inFlight == null) return "";
        String outcome;
        long retryDelayMs = 0;
        if (deliveryKind == 0 && httpStatus >= 200 && httpStatus < 300) {
            outcome = "success";
        } else if (deliveryKind == 0 && httpStatus >= 400 && httpStatus < 500 && httpStatus != 429) {
            // The server refused this batch itself; sending it again would not change that.
            outcome = "drop";
        } else {
            outcome = "retry";
        }
        if ("retry".equals(outcome)) {
            client.failures++;
            retryDelayMs = BASE_RETRY_DELAY_MS << Math.min(client.failures - 1, 6);
            client.queue.addAll(0, client.inFlight);
        } else {
            client.failures = 0;
        }
        client.inFlight = null;
        return "{\"outcome\":\"" + outcome + "\",\"cycle_id\":" + client.cycleId
                + ",\"retry_delay_ms\":" + retryDelayMs
                + ",\"delivery_deadline_ms\":" + deadline(client) + "}";
    }

    static String begin(String clientId, boolean force) {
        Client client = clients.get(clientId);
        if (client == null || client.inFlight != null || client.queue.isEmpty()) return "";
        String serverUrl = client.config.optString("server_url", "");
        // Nothing can be sent before a server is configured; the queue waits for it.
        if (serverUrl.isEmpty()) return "";
        int batchSize = Math.max(1, client.config.optInt("batch_size", 1));
        if (!force && client.queue.size() < batchSize) return "";
        int count = Math.min(batchSize, client.queue.size());
        client.inFlight = new ArrayList<>(client.queue.subList(0, count));
        client.queue.subList(0, count).clear();
        client.cycleId = nextCycleId++;
        try {
            JSONObject body = new JSONObject()
                    .put("client_id", clientId)
                    .put("device_id", client.config.optString("device_id", ""))
                    .put("cycle_id", client.cycleId)
                    .put("common_fields", client.config.optJSONObject("common_fields"))
                    .put("entries", new JSONArray(client.inFlight));
            return new JSONObject()
                    .put("cycle_id", client.cycleId)
                    .put("server_url", serverUrl)
                    .put("post_body", body.toString())
                    .toString();
        } catch (Exception e) {
            client.queue.addAll(0, client.inFlight);
            client.inFlight = null;
            return "";
        }
    }

    static boolean enqueue(Client client, String kind, Object name, String propsJson, int level) {
        try {
            client.queue.add(new JSONObject()
                    .put("kind", kind)
                    .put("name", name)
                    .put("level", level)
                    .put("time_ms", System.currentTimeMillis())
                    .put("fields", new JSONObject(propsJson)));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static long deadline(Client client) {
        long configured = client.config.optLong("delivery_deadline_ms", 0L);
        return configured > 0 ? configured : DEFAULT_DELIVERY_DEADLINE_MS;
    }

    static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.optString(i))) return true;
        }
        return false;
    }
}
