/*
 * Binds one creative's WebView to one runtime instance and surface, all fixed at construction. The
 * WebView calls in on its JavaScript bridge thread, and disposed is the only state that changes
 * afterwards. Once it is set, postMessage returns at once, while getContext still answers.
 */
package com.tapsdk.tapad.internal.runtime.web;

import android.webkit.JavascriptInterface;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;

import java.util.Set;

import org.json.JSONObject;

/**
 * What a web creative sees of the host (window.DirichletCreativeBridge): its context, and
 * postMessage for its messages. "creative.ready" shows it; "creative.event" and "creative.action"
 * go to the runtime as surface events when their name is allowed, stamped with the attempt's
 * bridge version, nonce, session and creative key; anything else is dropped.
 */
public final class CreativeBridge {
    public static final String NAME = "DirichletCreativeBridge";

    public final DirichletRuntime runtime;
    public final int instanceId;
    public final int surfaceId;
    public final JSONObject context;
    public final Set<String> allowedEvents;
    public final Set<String> allowedActions;
    public final CreativeHostCallback callback;
    /**
     * Volatile, so a dispose made on another thread is seen by the bridge thread without a lock.
     */
    public volatile boolean disposed;

    public CreativeBridge(DirichletRuntime runtime, int instanceId, int surfaceId, JSONObject context,
                          Set<String> allowedEvents, Set<String> allowedActions, CreativeHostCallback callback) {
        this.runtime = runtime;
        this.instanceId = instanceId;
        this.surfaceId = surfaceId;
        this.context = context;
        this.allowedEvents = allowedEvents;
        this.allowedActions = allowedActions;
        this.callback = callback;
    }

    @JavascriptInterface
    public String getContext() {
        return context.toString();
    }

    @JavascriptInterface
    public void postMessage(String message) {
        if (disposed) return;
        try {
            JSONObject msg = new JSONObject(message);
            String type = msg.optString("type");
            String name = msg.optString("name");
            // Ready skips the allow lists and is never forwarded to the runtime.
            if ("creative.ready".equals(type)) {
                callback.onReady();
                return;
            }
            // A message passes only when its type and list agree. For example, an event named
            // close passes only if close is in allowedEvents, and an action whose name appears
            // only in allowedEvents is dropped.
            if (!("creative.event".equals(type) && allowedEvents.contains(name))
                    && !("creative.action".equals(type) && allowedActions.contains(name))) {
                return;
            }
            // Overwrites any of these keys the creative set itself, so the runtime sees the
            // context's values. A key the context lacks comes back null from opt, and put with
            // null removes it from the message.
            for (String key : new String[]{"bridge_version", "nonce", "session_id", "creative_key"}) {
                msg.put(key, context.opt(key));
            }
            runtime.dispatchSurfaceEvent(instanceId, surfaceId, msg.toString());
        } catch (Exception ignored) {
            // A message that is not JSON is the creative's fault and is dropped.
        }
    }

    /** The creative is replaced or released: its later messages go nowhere. */
    public void dispose() {
        disposed = true;
    }
}
