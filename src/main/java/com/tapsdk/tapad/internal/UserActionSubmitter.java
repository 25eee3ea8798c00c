/*
 * Submits user actions to the shared core. submitActions validates the input and moves the work
 * onto TaskExecutor. runSubmission loads the bundles and runs a task carrying
 * UserActionModuleCallback. submitToModule creates a one-off instance, invokes user_action_submit
 * with the actions as JSON, and waits for its result event. A settled flag shared by the result
 * handler and the invoke-failure path lets that stage report at most once.
 */
package com.tapsdk.tapad.internal;

import android.content.Context;

import com.tapsdk.tapad.Callback;
import com.tapsdk.tapad.UserAction;
import com.tapsdk.tapad.exceptions.AdException;
import com.tapsdk.tapad.internal.runtime.BundleRuntimeManager;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmInstance;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.utils.TaskExecutor;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class UserActionSubmitter {
    public static void submitActions(UserAction[] actions, Callback callback) {
        // With no callback there is nobody to tell, so nothing runs.
        if (callback == null) {
            return;
        }
        final Context context = AppContextHolder.appContext;
        if (context == null || actions == null || actions.length == 0) {
            notifyError(callback, "invalid user action request");
            return;
        }
        // A rejected task is reported as an error instead of being dropped silently.
        if (!TaskExecutor.execute(() -> runSubmission(context, actions, callback))) {
            notifyError(callback, "user action executor is saturated");
        }
    }

    public static void runSubmission(Context context, UserAction[] actions, Callback callback) {
        try {
            if (!BundleRuntimeManager.getInstance().loadBundles(context)) {
                notifyError(callback, "shared Core unavailable");
                return;
            }
            final DirichletRuntime runtime = DirichletRuntime.getInstance();
            final ModuleCallback moduleCallback = new UserActionModuleCallback(context, runtime, actions, callback);
            // The task is given moduleCallback, whose onModuleReady continues in submitToModule.
            runtime.runGuarded(new RuntimeTask(moduleCallback));
        } catch (Throwable e) {
            notifyError(callback, "shared Core initialization failed");
        }
    }

    public static void submitToModule(Context context, DirichletRuntime runtime,
            UserAction[] actions, Callback callback, WasmModule module) {
        if (module == null || !module.hasExport("user_action_submit")) {
            notifyError(callback, "user action reporter unavailable");
            return;
        }
        if (!AdRuntimeSupport.INSTANCE.initializePublisher(context, runtime, module)) {
            notifyError(callback, "ADN publisher is not initialized");
            return;
        }
        AtomicBoolean settled = new AtomicBoolean();
        AtomicReference<WasmInstance> reference = new AtomicReference<>();
        // The handler reads the instance through reference, which is filled just below once create
        // returns.
        WasmInstance instance = WasmInstance.create(
                module, (type, data) -> onReporterResult(callback, reference, settled, type, data)).get();
        if (instance == null) {
            notifyError(callback, "user action reporter unavailable");
            return;
        }
        reference.set(instance);
        try {
            module.invoke("user_action_submit", instance.instanceId,
                    buildActionsPayload(actions).toString());
        } catch (Throwable e) {
            // The instance is destroyed on any invoke failure. The settled check skips the error
            // if a result event already reported. An all-null action list lands here too, through
            // buildActionsPayload's exception.
            instance.destroy();
            if (settled.compareAndSet(false, true)) {
                notifyError(callback, "user action submission failed");
            }
        }
    }

    public static void onReporterResult(Callback callback, AtomicReference<WasmInstance> reference,
            AtomicBoolean settled, String type, String data) {
        WasmInstance instance = reference.get();
        // Whichever settles first, the result event or the invoke failure, wins; later results are
        // ignored.
        if (!settled.compareAndSet(false, true)) {
            return;
        }
        if (instance != null) {
            instance.destroy();
        }
        if ("onUserActionSuccess".equals(type)) {
            callback.onSuccess();
            return;
        }
        // Any event other than success is an error. code and message come from the data JSON and
        // fall back to the defaults when missing or unparsable; for example, {"code":42} gives
        // code 42 with the default message.
        int code = ErrorCodes.DEFAULT;
        String message = "user action request failed";
        try {
            JSONObject json = new JSONObject(data == null ? "{}" : data);
            code = json.optInt("code", code);
            message = json.optString("message", message);
        } catch (Throwable ignored) {
        }
        callback.onError(new AdException(code, message));
    }

    public static JSONObject buildActionsPayload(UserAction[] actions) throws JSONException {
        JSONArray array = new JSONArray();
        for (UserAction action : actions) {
            // Null entries are skipped. If every entry is null the array stays empty and the
            // exception below is thrown.
            if (action == null) {
                continue;
            }
            array.put(new JSONObject()
                    .put("action_type", action.actionType)
                    .put("action_time", action.actionTime)
                    .put("amount", action.amount)
                    .put("is_win", action.winStatus));
        }
        if (array.length() == 0) {
            throw new IllegalArgumentException("user actions are empty");
        }
        return new JSONObject().put("actions", array);
    }

    /**
     * Errors are delivered on TaskExecutor rather than on the caller's thread.
     */
    public static void notifyError(Callback callback, String message) {
        TaskExecutor.execute(() -> callback.onError(
                new AdException(ErrorCodes.DEFAULT, message)));
    }
}
