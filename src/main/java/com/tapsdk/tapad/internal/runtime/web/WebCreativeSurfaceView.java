/*
 * Hosts one web creative in a WebView bound to a fixed instance and surface id. setPackageConfig
 * takes a JSON package config, bumps a load sequence and hands the config to a single background
 * thread. There, prepareCreative checks the config's identity, reads the local archive and builds
 * the creative's context, then posts showCreative to the main thread. showCreative replaces the
 * previous bridge and WebView and attaches the bundle to a new view. Any stage whose sequence is
 * no longer current (newer config, or destroyed) drops its result. Preparation errors reach the
 * runtime as a creative.host_error surface event.
 */
package com.tapsdk.tapad.internal.runtime.web;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WebCreativeSurfaceView extends FrameLayout implements CreativeHostView {
    public final DirichletRuntime runtime;
    public final int instanceId;
    public final int surfaceId;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so prepare jobs run one at a time in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Each accepted config gets the next number; only the latest may reach the screen or report
     * errors.
     */
    public final AtomicInteger loadSequence = new AtomicInteger();
    public volatile boolean destroyed;
    public volatile boolean mediaMuted;
    public WebView webView;
    public CreativeBridge bridge;
    /**
     * Last accepted config text, used only to skip an identical re-set.
     */
    public String currentPackage;

    public WebCreativeSurfaceView(Context context, DirichletRuntime runtime, int instanceId, int surfaceId) {
        super(context);
        this.runtime = runtime;
        this.instanceId = instanceId;
        this.surfaceId = surfaceId;
        setClipChildren(true);
        setBackgroundColor(Color.BLACK);
    }

    public void setPackageConfig(String packageConfig) {
        // The match is on the exact string, so the same JSON with keys in another order counts as
        // new and reloads.
        if (destroyed || packageConfig == null || packageConfig.isEmpty() || packageConfig.equals(currentPackage)) {
            return;
        }
        currentPackage = packageConfig;
        // Incrementing before submitting makes earlier work stale. Example: config A gets 1,
        // config B gets 2; when A's showCreative runs, loadSequence is 2, so it returns without
        // touching the view.
        int sequence = loadSequence.incrementAndGet();
        if (webView != null) {
            // The old view stays attached but hidden until showCreative swaps it out.
            webView.setVisibility(INVISIBLE);
        }
        executor.execute(() -> prepareCreative(sequence, packageConfig));
    }

    public void setWebMediaMuted(boolean muted) {
        // Stored even without a view so showCreative can seed media_muted into the next creative's
        // context.
        mediaMuted = muted;
        WebView targetView = webView;
        if (targetView == null) return;
        String mutedLiteral = muted ? "true" : "false";
        // The script sets a page-level flag and mutes only the video elements present when it
        // runs.
        targetView.post(() -> targetView.evaluateJavascript(
                "(function(m){window.__dirichletWebMediaMuted=m;"
                        + "[].slice.call(document.querySelectorAll('video')).forEach(function(v){v.muted=m});return m})("
                        + mutedLiteral + ")", null));
    }

    public final void resume() {
        if (webView != null) {
            webView.onResume();
        }
    }

    public final void pause() {
        if (webView != null) {
            webView.onPause();
        }
    }

    /**
     * Runs on the executor thread. The nonce and session id are new for every attempt and appear
     * in either the context or the error event.
     */
    public final void prepareCreative(int sequence, String packageConfig) {
        String nonce = "n-" + UUID.randomUUID();
        String sessionId = "s-" + UUID.randomUUID();
        // Stays empty if parsing fails before the package is read, so the error event still has a
        // value.
        String creativeKey = "";
        try {
            JSONObject root = new JSONObject(packageConfig);
            // A missing instance_id or surface_id reads as -1 and fails unless the view's own id
            // is -1.
            if (!"web-creative-host/v1".equals(root.optString("contract"))
                    || root.optInt("instance_id", -1) != instanceId
                    || root.optInt("surface_id", -1) != surfaceId) {
                throw new Exception("WEB_CREATIVE_SURFACE_IDENTITY_MISMATCH");
            }
            JSONObject cp = root.getJSONObject("package");
            creativeKey = cp.getString("creative_key");
            // Without maximum_archive_bytes the default is 32 MiB; loadArchive applies the cap
            // again.
            CreativeBundle bundle = CreativeBundle.fromArchive(cp.getString("entrypoint"),
                    loadArchive(cp.optInt("maximum_archive_bytes", 33554432),
                            cp.getString("archive_uri")));
            // Copied through its text form so the puts below leave root's context object
            // unchanged.
            JSONObject ctx = new JSONObject(root.getJSONObject("context").toString());
            ctx.put("bridge_version", "web-creative-bridge/v1");
            ctx.put("nonce", nonce);
            ctx.put("session_id", sessionId);
            ctx.put("creative_key", creativeKey);
            ctx.put("package_hash", cp.getString("package_hash"));
            // Passed to the page unfiltered; showCreative builds its own filtered set for the
            // bridge.
            ctx.put("allowed_actions", root.optJSONArray("allowed_actions"));
            // Empty names are dropped and duplicates merged: ["a","","a"] becomes {"a"}. The JSON
            // array is rebuilt from the set, so its order is not kept.
            JSONArray allowed = root.optJSONArray("allowed_events");
            HashSet<String> allowedSet = new HashSet<>();
            if (allowed != null) {
                for (int i = 0; i < allowed.length(); i++) {
                    String name = allowed.optString(i);
                    if (!name.isEmpty()) allowedSet.add(name);
                }
            }
            ctx.put("allowed_events", new JSONArray(allowedSet));
            ctx.put("telemetry_schema", root.optJSONObject("telemetry_schema"));
            ctx.put("network_policy", root.optJSONObject("network_policy"));
            // The WebView work must run on the main thread, so the prepared parts are posted
            // there.
            mainHandler.post(() -> showCreative(sequence, bundle, ctx, allowedSet, root));
        } catch (Throwable e) {
            // Failures of a stale attempt are dropped silently.
            if (isCurrentSequence(sequence)) {
                // The thrown message is used as the reason, e.g.
                // WEB_CREATIVE_SURFACE_IDENTITY_MISMATCH, with a generic code when it is null.
                String reason = e.getMessage() == null
                        ? "WEB_CREATIVE_HOST_PREPARE_FAILED"
                        : e.getMessage();
                try {
                    JSONObject evt = new JSONObject();
                    evt.put("type", "creative.host_error");
                    evt.put("bridge_version", "web-creative-bridge/v1");
                    evt.put("nonce", nonce);
                    evt.put("session_id", sessionId);
                    evt.put("creative_key", creativeKey);
                    evt.put("reason", reason);
                    runtime.dispatchSurfaceEvent(instanceId, surfaceId, evt.toString());
                } catch (Throwable ignored) {
                }
            }
        }
    }

    // Reads a local file:// archive, capped at 32 MiB or the smaller requested limit.
    public static byte[] loadArchive(int requestedLimit, String archiveUri)
            throws Exception {
        Uri uri = Uri.parse(archiveUri);
        int limit = requestedLimit > 0
                ? Math.min(requestedLimit, 33554432)
                : 33554432;
        if (!"file".equalsIgnoreCase(uri.getScheme())
                || !TextUtils.isEmpty(uri.getAuthority())
                || uri.getPath() == null) {
            throw new Exception("WEB_CREATIVE_LOCAL_ARCHIVE_URI_REQUIRED");
        }
        File source = new File(uri.getPath());
        // Size is checked before reading; empty files and files over the limit are rejected.
        if (!source.isFile() || source.length() <= 0
                || source.length() > limit) {
            throw new Exception("WEB_CREATIVE_LOCAL_ARCHIVE_INVALID");
        }
        try (InputStream input = new FileInputStream(source);
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16384];
            int total = 0;
            int read;
            // Counting while reading also stops a file that grew past the limit after the length
            // check.
            while ((read = input.read(buffer)) >= 0) {
                total += read;
                if (total > limit) {
                    throw new Exception("WEB_CREATIVE_ARCHIVE_TOO_LARGE");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    public final void showCreative(int sequence, CreativeBundle bundle,
                              JSONObject context, Set<String> allowedEvents,
                              JSONObject root) {
        // A newer config, or destroy, arrived while preparing, so this result is discarded.
        if (!isCurrentSequence(sequence)) {
            return;
        }
        // The old bridge is disposed before its WebView is torn down.
        if (bridge != null) {
            bridge.dispose();
            bridge = null;
        }
        if (webView != null) {
            // The field is cleared first, then the old view is detached, blanked to about:blank
            // and destroyed.
            WebView old = webView;
            webView = null;
            removeView(old);
            old.stopLoading();
            old.loadUrl("about:blank");
            old.removeAllViews();
            old.destroy();
        }
        // Mute state is read now, so a setWebMediaMuted call made during preparation still
        // applies.
        try { context.put("media_muted", mediaMuted); } catch (Throwable ignored) {}
        Context ctx = getContext();
        WebView view = new WebView(ctx);
        // Starts hidden, like a view being replaced.
        view.setVisibility(INVISIBLE);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        // Actions are filtered like events: empty strings dropped, duplicates merged.
        JSONArray values = root.optJSONArray("allowed_actions");
        HashSet<String> actions = new HashSet<>();
        if (values != null) {
            for (int i = 0; i < values.length(); i++) {
                String v = values.optString(i);
                if (!v.isEmpty()) actions.add(v);
            }
        }
        // The callback is bound to this sequence and this exact view.
        CreativeHostCallback callback = new CreativeHostCallback(this, sequence, view);
        bridge = new CreativeBridge(
                runtime, instanceId, surfaceId, context, allowedEvents,
                actions, callback);
        // The field is set only once the bridge exists.
        webView = view;
        JSONObject policy = root.optJSONObject("network_policy");
        // A missing network_policy becomes an empty object, never null.
        bundle.attach(view, bridge, policy == null ? new JSONObject() : policy);
    }

    // False once a newer package config has been set or the view is destroyed.
    public final boolean isCurrentSequence(int sequence) {
        return !destroyed && loadSequence.get() == sequence;
    }
}
