package com.tapsdk.tapad.stubs;

import com.tapsdk.tapad.internal.runtime.WasmModule;

import java.nio.charset.StandardCharsets;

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
                return null;
            case "user_action_submit":
                submitUserActions(module, (Integer) args[0], (String) args[1]);
                return null;
            case "ad_load_instance":
                CoreAdFlow.load(module, (Integer) args[0], (String) args[1], (String) args[2]);
                return null;
            case "ad_is_ready_instance":
                return CoreAdFlow.isReady((Integer) args[0]);
            case "ad_present_interstitial_instance_v2":
                return CoreAdFlow.presentInterstitial((Integer) args[0]);
            case "ad_render_interstitial":
            case "ad_render_interstitial_with_safe_area":
                CoreAdFlow.render((Integer) args[0], (Integer) args[1]);
                return null;
            case "ad_send_win_notification_instance":
            case "ad_send_loss_notification_instance":
                CoreAdFlow.bidNotice(module, (Integer) args[0], name.contains("_win_"), (String) args[1]);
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
}
