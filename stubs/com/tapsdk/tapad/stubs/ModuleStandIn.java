package com.tapsdk.tapad.stubs;

import com.tapsdk.tapad.internal.runtime.HostAPIImpl;
import com.tapsdk.tapad.internal.runtime.WasmModule;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the native engine's module calls (part of the engine stand-in, see
 * EngineStandIn): a Robolectric shadow of WasmModule that runs the core's exports.
 */
@Implements(value = WasmModule.class, isInAndroidSdk = false)
public class ModuleStandIn {

    @Implementation
    protected static boolean nativeHasExport(long moduleId, String name) {
        EngineStandIn.Module module = EngineStandIn.modules.get(moduleId);
        return module != null && module.exports.contains(name);
    }

    /** Runs one export; an unknown module or export is refused with an exception. */
    @Implementation
    protected static Object nativeInvoke(long moduleId, String name, Object[] args) {
        EngineStandIn.Module module = EngineStandIn.modules.get(moduleId);
        if (module == null || !module.exports.contains(name)) {
            throw new IllegalStateException("no export " + name + " in module " + moduleId);
        }
        switch (name) {
            case "ad_create_instance": {
                int id = EngineStandIn.instanceIds.incrementAndGet();
                EngineStandIn.instances.put(id, moduleId);
                return id;
            }
            case "ad_destroy_instance":
                EngineStandIn.instances.remove((Integer) args[0]);
                CoreAdFlow.ads.remove((Integer) args[0]);
                return null;
            case "adn_publisher_settings_replace_v1":
                module.publisherSettings = (String) args[0];
                requestConfig(module.publisherSettings);
                return null;
            case "host_runtime_call_v1":
                return runtimeCall((Integer) args[0], (String) args[1]);
            case "user_action_submit":
                submitUserActions(module, (Integer) args[0], (String) args[1]);
                return null;
            case "ad_load_instance":
                CoreAdFlow.load(module, (Integer) args[0], (String) args[1], (String) args[2]);
                return null;
            case "ad_is_ready_instance":
                return CoreAdFlow.isReady((Integer) args[0]);
            case "ad_present_interstitial_instance_v2":
            case "ad_present_reward_video_instance_v2":
                return CoreAdFlow.present((Integer) args[0]);
            case "ad_render_interstitial":
            case "ad_render_interstitial_with_safe_area":
            case "ad_render_reward_video":
                CoreAdFlow.render((Integer) args[0], (Integer) args[1]);
                return null;
            case "ad_present_splash_instance_v2":
                return CoreAdFlow.presentSplash((Integer) args[0], (Integer) args[1]);
            case "ad_render_splash":
                CoreAdFlow.renderSplash((Integer) args[0], (Integer) args[1], (Float) args[2], (Float) args[3]);
                return null;
            case "ad_send_win_notification_instance":
            case "ad_send_loss_notification_instance":
                CoreAdFlow.bidNotice(module, (Integer) args[0], name.contains("_win_"), (String) args[1]);
                return null;
            case "ionia_trigger":
                SecurityModule.trigger((String) args[0], (String) args[1]);
                return null;
            case "ionia_touch":
                SecurityModule.touch((String) args[0], (String) args[1]);
                return null;
            case "ionia_exposure":
                SecurityModule.exposure((String) args[0], (String) args[1], (Integer) args[2]);
                return null;
            case "ad_present_native_feed_media_instance":
                return CoreAdFlow.presentFeedMedia((Integer) args[0], (Integer) args[1], (Integer) args[2]);
            case "ad_render_native_feed_media":
                CoreAdFlow.renderFeedMedia((Integer) args[0], (Integer) args[1], (Float) args[2], (Float) args[3]);
                return null;
            case "ad_native_feed_event_instance":
                CoreAdFlow.feedEvent(module, (Integer) args[0], (Integer) args[1], (String) args[2]);
                return null;
            default:
                throw new IllegalStateException("export " + name + " is not run by the stand-in");
        }
    }

    /**
     * Posts the actions, with the publisher's media id, to the backend and answers the instance
     * with onUserActionSuccess or onUserActionError carrying the backend's code and message.
     */
    static void submitUserActions(EngineStandIn.Module module, int instanceId, String actionsJson) {
        byte[] body;
        try {
            JSONObject settings = new JSONObject(module.publisherSettings == null ? "{}" : module.publisherSettings);
            body = new JSONObject(actionsJson).put("media_id", settings.optString("media_id"))
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException("user actions are not JSON", e);
        }
        EngineStandIn.request("POST", "/v1/user_actions", "{\"Content-Type\":\"application/json\"}", body, 10_000,
                (status, httpCode, statusText, answerBody) -> {
                    JSONObject answer;
                    try {
                        answer = new JSONObject(new String(answerBody, StandardCharsets.UTF_8));
                    } catch (Exception e) {
                        answer = new JSONObject();
                    }
                    if (status == 0 && httpCode == 200 && answer.optInt("code", -1) == 0) {
                        EngineStandIn.emit(instanceId, "onUserActionSuccess", "{}");
                        return;
                    }
                    try {
                        EngineStandIn.emit(instanceId, "onUserActionError", new JSONObject()
                                .put("code", answer.optInt("code", status == 0 ? httpCode : status))
                                .put("message", answer.optString("message", "request failed: " + statusText))
                                .toString());
                    } catch (Exception ignored) {
                    }
                });
    }

    /** The storage key of the core's assignment delivery ledger. */
    static final String LEDGER = "{\"namespace\":\"dirichlet_sirius_experiment\",\"key\":\"assignment_deliveries_v1\"}";

    /**
     * The core's side of RuntimeBridge. Op 16 keeps the host's fact and answers with the ledger's
     * ready deliveries not yet handed out in this process; op 12 settles a delivery the host
     * queued (one it could not queue is handed out again). The core handles no other op here.
     */
    static String runtimeCall(int op, String requestJson) {
        try {
            JSONObject request = new JSONObject(requestJson);
            HostAPIImpl host = EngineStandIn.hostApi;
            if (op == 16) {
                EngineStandIn.facts.add(request);
                JSONArray events = new JSONArray();
                int length = host.queryAssignment(1, LEDGER, null);
                if (length > 0) {
                    byte[] ledger = new byte[length];
                    host.queryAssignment(1, LEDGER, ledger);
                    JSONArray deliveries = new JSONObject(new String(ledger, StandardCharsets.UTF_8)).getJSONArray("deliveries");
                    for (int i = 0; i < deliveries.length(); i++) {
                        JSONObject delivery = deliveries.getJSONObject(i);
                        if ("ready".equals(delivery.getString("status"))
                                && EngineStandIn.handedOut.add(delivery.getString("event_id"))) {
                            events.put(delivery.getJSONObject("event"));
                        }
                    }
                }
                return new JSONObject().put("code", 1).put("data", new JSONObject().put("events", events)).toString();
            }
            if (op == 12) {
                String token = request.getString("delivery_token");
                if (request.getBoolean("queued")) {
                    host.queryAssignment(3, new JSONObject(LEDGER).put("key", token).toString(), null);
                } else {
                    EngineStandIn.handedOut.remove(token);
                }
                return "{\"code\":1}";
            }
            return "{\"code\":0}";
        } catch (JSONException e) {
            throw new IllegalArgumentException("runtime call is not JSON", e);
        }
    }

    /**
     * The first settings carrying a media id make the core ask the backend for its config, with
     * the device info the host collects; each part of the answer goes to the host member for it.
     */
    static void requestConfig(String settingsJson) {
        String mediaId;
        byte[] body;
        HostAPIImpl host = EngineStandIn.hostApi;
        try {
            mediaId = new JSONObject(settingsJson).optString("media_id");
            if (mediaId.isEmpty() || !EngineStandIn.configRequested.compareAndSet(false, true)) return;
            body = new JSONObject().put("media_id", mediaId).put("device", new JSONObject(host.deviceInfo()))
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalArgumentException("publisher settings are not JSON", e);
        }
        EngineStandIn.request("POST", "/v1/config", "{\"Content-Type\":\"application/json\"}", body, 10_000,
                (status, httpCode, statusText, answerBody) -> {
                    // Without an answer the core keeps what it has, and asks again in the next process.
                    if (status != 0 || httpCode != 200) return;
                    try {
                        JSONObject config = new JSONObject(new String(answerBody, StandardCharsets.UTF_8));
                        host.applyCollectionPolicy(config.getJSONObject("collection").toString(),
                                config.getBoolean("data_collection_enabled"));
                        JSONObject telemetry = config.getJSONObject("telemetry");
                        host.configureTelemetry(telemetry.getString("url"), strings(telemetry.getJSONArray("allowed_events")),
                                strings(telemetry.getJSONArray("blocked_events")), telemetry.getInt("batch_size"));
                        storeAssignments(host, mediaId, config.getJSONArray("assignments"));
                        host.saveRuntimeConfig(config.getJSONObject("runtime_config").toString());
                    } catch (JSONException ignored) {
                    }
                });
    }

    /**
     * Adds the backend's assignments to the ledger as ready deliveries, each carrying the 306d9f00
     * event the host queues for telemetry.
     */
    static void storeAssignments(HostAPIImpl host, String mediaId, JSONArray assignments) throws JSONException {
        if (assignments.length() == 0) return;
        JSONArray deliveries = new JSONArray();
        for (int i = 0; i < assignments.length(); i++) {
            JSONObject fields = new JSONObject(assignments.getJSONObject(i).toString());
            String id = fields.getString("assignment_id");
            fields.put("event_id", id).put("media_id", mediaId).put("product", "adn")
                    .put("os_type", "android").put("event_source", "client_countly");
            deliveries.put(new JSONObject().put("event_id", id).put("event_time_ms", fields.getLong("event_time_ms"))
                    .put("status", "ready").put("sequence", i).put("event", new JSONObject()
                            .put("event_hash", "306d9f00").put("delivery_token", id).put("fields", fields)));
        }
        host.queryAssignment(2, new JSONObject(LEDGER).put("value", new JSONObject().put("version", 1)
                .put("deliveries", deliveries).toString()).toString(), null);
    }

    static String[] strings(JSONArray array) throws JSONException {
        String[] strings = new String[array.length()];
        for (int i = 0; i < strings.length; i++) strings[i] = array.getString(i);
        return strings;
    }
}
