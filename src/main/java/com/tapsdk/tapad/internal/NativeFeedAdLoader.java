/*
 * Loads a batch of native feed ads through a Core WebAssembly module and delivers at most one
 * result, ads or an error, to the app's FeedAdListener. loadFeedAds stores the listener on the
 * main thread and queues runtime work. checkExportsAndLoad verifies the module's exports and posts
 * instantiateNativeFeed to the runtime worker, which creates and registers an instance and invokes
 * the load export. Core events enter onEvent and are re-posted to the main thread. There, a loaded
 * batch becomes FeedAd objects kept in feedItems, and item events are routed by item_id. Failures
 * pass through handleError to failOrFallback, which may substitute a built-in fallback ad, and
 * destroy tears everything down once.
 */
package com.tapsdk.tapad.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.internal.ionia.IoniaManager;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmInstance;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.runtime.plugin.AdEventListener;
import com.tapsdk.tapad.internal.runtime.plugin.stub.InternalWebViewLauncher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The loader is its own AdEventListener and is handed to registerAdSurface in both listener slots,
 * so surface events for its instance come back to onEvent.
 */
public final class NativeFeedAdLoader implements AdEventListener {

    /**
     * checkExportsAndLoad requires all six exports, stopping at the first one missing. Only
     * EXPORT_LOAD is invoked in this class.
     */
    private static final String EXPORT_LOAD = "ad_load_instance";
    private static final String EXPORT_EVENT_ROUTER = "ad_native_feed_event_instance";
    private static final String EXPORT_BIDDING = "ad_native_feed_bidding_instance";
    private static final String EXPORT_IS_VALID = "ad_native_feed_is_valid_instance";
    private static final String EXPORT_PRESENT_MEDIA = "ad_present_native_feed_media_instance";
    private static final String EXPORT_RENDER_MEDIA = "ad_render_native_feed_media";

    /**
     * Item-level events carry this key. onEvent uses its value to pick the FeedAd in feedItems
     * that receives the event.
     */
    private static final String STATE_ITEM_ID = "item_id";

    // ── Immutable state ──
    public final Context appContext;
    public final AdRequest request;
    public final WeakReference<Context> contextRef;
    /**
     * Listener callbacks, and every read or write of listener, callbackDelivered and pendingTask,
     * run on this main-thread handler.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * As used here, state 0 is idle and 1 means the load request has been submitted. markFailed's
     * return value decides whether handleError posts anything and whether a fallback ad is
     * allowed.
     */
    public final AdLoadState loadState = new AdLoadState();
    /**
     * Keyed by item_id with insertion order kept. Only ids above 0 are added, and a repeated id is
     * never added twice.
     */
    public final LinkedHashMap<Integer, FeedAd> feedItems = new LinkedHashMap<>();
    /**
     * Set once by destroy. After that, event handling, result delivery and export checks all
     * return early.
     */
    public final AtomicBoolean destroyed = new AtomicBoolean(false);

    // ── Mutable lifecycle state ──
    public TapAdNative.FeedAdListener listener;
    /**
     * One-shot guard on the main thread. Once set by failOrFallback or notifyLoaded, later results
     * and errors are dropped.
     */
    public boolean callbackDelivered;
    /**
     * Replaced by an empty reference whenever the instance is destroyed, so a second teardown
     * finds nothing to destroy. It is volatile because the worker thread writes it and the main
     * thread reads it.
     */
    public volatile WeakReference<WasmInstance> instanceRef = new WeakReference<>(null);
    /**
     * Stored by runWhenReady while the loader is alive and run at the end of release. A later call
     * replaces an earlier pending task.
     */
    public Runnable pendingTask;

    public NativeFeedAdLoader(Context context, AdRequest request) {
        // The application context is held strongly. The caller's context is held only through
        // contextRef and is preferred for UI when it is still alive.
        appContext = context.getApplicationContext();
        contextRef = new WeakReference<>(context);
        this.request = request;
    }

    // ═══ Built-in fallback ad delivered when loading fails after the request was sent ═══
    public static List buildFallbackAds(Context context) {
        // The fallback ad gets its own throwaway loader with a space id of 0, so its item lives in
        // that loader's feedItems and not in the failing one.
        AdRequest fallbackRequest = new AdRequest.Builder().withSpaceId(0L).build();
        NativeFeedAdLoader fallbackLoader =
                new NativeFeedAdLoader(context, fallbackRequest);
        JSONObject fallbackData = new JSONObject();
        // Each put is wrapped on its own, so a failure on one field does not skip the fields after
        // it.
        try {
            fallbackData.put("item_id", 1);
        } catch (Throwable ignored) {
        }
        try {
            fallbackData.put("title", "精彩内容");
        } catch (Throwable ignored) {
        }
        try {
            fallbackData.put("description", "更多内容即将呈现");
        } catch (Throwable ignored) {
        }
        try {
            fallbackData.put("image_mode", 1);
        } catch (Throwable ignored) {
        }
        try {
            fallbackData.put("interaction_type", 0);
        } catch (Throwable ignored) {
        }
        JSONObject imgObj = new JSONObject();
        // The image points at a bundled drawable through an android.resource URI built from the
        // package name and resource id, so no network fetch is needed.
        String resUrl = android.content.ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                + context.getPackageName() + "/" + R.drawable.tapad_feed_extreme_fallback;
        try {
            imgObj.put("image_url", resUrl);
        } catch (Throwable ignored) {
        }
        try {
            imgObj.put("width", 360);
        } catch (Throwable ignored) {
        }
        try {
            imgObj.put("height", 240);
        } catch (Throwable ignored) {
        }
        JSONArray imgArr = new JSONArray();
        imgArr.put(imgObj);
        try {
            fallbackData.put("images", imgArr);
        } catch (Throwable ignored) {
        }
        JSONObject mediaExtra = new JSONObject();
        try {
            mediaExtra.put("extreme_fallback", true);
        } catch (Throwable ignored) {
        }
        try {
            fallbackData.put("media_extra_info", mediaExtra);
        } catch (Throwable ignored) {
        }
        FeedAd fallbackAd = new FeedAd(fallbackLoader, 1, fallbackData);
        fallbackAd.fallback = true;
        fallbackLoader.feedItems.put(fallbackAd.itemId, fallbackAd);
        // The single-element list is immutable.
        return Collections.singletonList(fallbackAd);
    }

    // ═══ Creates the Core instance, registers callbacks and starts the load ═══
    public void instantiateNativeFeed(DirichletRuntime runtime, WasmModule module) {
        try {
            // Without an initialized publisher, the method fails before any instance is created,
            // while the load state is still idle.
            if (!AdRuntimeSupport.INSTANCE.initializePublisher(appContext, runtime, module)) {
                handleError(new IllegalStateException("ADN publisher is not initialized"));
                return;
            }

            WeakReference<WasmInstance> instanceWrapper =
                    WasmInstance.create(module, this::onEvent);
            WasmInstance instance = instanceWrapper.get();
            // Stored before the check, so a destroy that runs after the check still finds it.
            instanceRef = instanceWrapper;
            // An instance created after destroy has started is destroyed here immediately, and the
            // load is reported as failed.
            if (instance == null || destroyed.get()) {
                if (instance != null) instance.destroy();
                handleError(new IllegalStateException("Core Native Feed instance creation failed"));
                return;
            }

            runtime.registerAdSurface(instance.instanceId, module, this, this);

            JSONObject requestJson = AdRequestJson.toJson(request);

            // Only a load from the idle state (0) may move to loading (1) and submit the request.
            if (!loadState.state.compareAndSet(0, 1)) {
                return;
            }
            // Any exception from the steps above, including JSON conversion or the invoke itself,
            // falls through to handleError.
            module.invoke(EXPORT_LOAD, instance.instanceId, "native_feed", requestJson.toString());
        } catch (Throwable throwable) {
            handleError(new RuntimeException("Core Native Feed preparation failed", throwable));
        }
    }

    // ═══ Core callbacks may arrive on any thread; they are handled on the main thread ═══
    @Override
    public void onEvent(String type, String data) {
        // destroyed is checked again when the re-posted call runs on the main thread, because
        // destroy may have happened in between.
        if (destroyed.get()) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> onEvent(type, data));
            return;
        }
        switch (type) {
            case "onError":
            case "onCoreRuntimeFatal": {
                // Core errors arriving after a result was delivered are ignored here.
                // onNativeFeedAdError does not check this, but failOrFallback drops it anyway.
                if (!callbackDelivered) {
                    handleError(ErrorMapper.parseError(data));
                }
                return;
            }
            case "onNativeFeedAdLoaded": {
                List<FeedAd> out = new ArrayList<>();
                try {
                    JSONObject json = new JSONObject(data == null ? "{}" : data);
                    JSONArray arr = json.optJSONArray("items");
                    if (arr != null) {
                        // For example, items with ids [3, 3, 0] produce one FeedAd. The repeated 3
                        // and the non-positive 0 are skipped.
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject item = arr.optJSONObject(i);
                            if (item == null) continue;
                            int itemId = item.optInt("item_id", 0);
                            if (itemId > 0 && !feedItems.containsKey(itemId)) {
                                FeedAd ad = new FeedAd(this, itemId, item);
                                feedItems.put(itemId, ad);
                                out.add(ad);
                            }
                        }
                    }
                    String reqUuid = json.optString("req_uuid", "");
                    // An absent req_uuid is passed as an empty string.
                    IoniaManager.INSTANCE.scheduleTrigger(reqUuid, "", false, 0L);
                } catch (Throwable throwable) {
                    handleError(new IllegalArgumentException("Invalid Native Feed callback", throwable));
                    return;
                }
                // A batch in which every item was skipped counts as a failure, even though the
                // JSON parsed.
                if (out.isEmpty()) {
                    handleError(new IllegalStateException("Core Native Feed returned an empty batch"));
                    return;
                }
                // A copy of the list is handed to the listener, so it does not share the local
                // list.
                notifyLoaded(new ArrayList<>(out));
                return;
            }
            case "open_internal_webview": {
                boolean hasValidSurface = false;
                try {
                    hasValidSurface = new JSONObject(data != null ? data : "{}").optInt("surfaceId", -1) > 0;
                } catch (Throwable ignored) {
                }
                // A positive surfaceId is handled by the surface itself.
                if (hasValidSurface) return;
                Context hostContext = contextRef.get();
                InternalWebViewLauncher.openInternalWebView(
                        hostContext != null ? hostContext : appContext, data, 4, -1, -1);
                return;
            }
            case "onNativeFeedAdError": {
                handleError(ErrorMapper.parseError(data));
                return;
            }
            default: {
                // ── Item-level events are routed to the matching FeedAd ──
                try {
                    JSONObject d = new JSONObject(data == null ? "{}" : data);
                    int itemId = d.optInt(STATE_ITEM_ID, 0);
                    // Events for an unknown or missing item_id find no FeedAd and are dropped,
                    // along with any JSON error.
                    FeedAd ad = feedItems.get(itemId);
                    if (ad != null) FeedAd.dispatchEvent(ad, type, d);
                } catch (Throwable ignored) {
                }
                return;
            }
        }
    }

    // ═══ Entry point: stores the listener on the main thread and loads the Core module ═══
    public void loadFeedAds(TapAdNative.FeedAdListener cb) {
        // The listener is set on the main thread before any runtime work is queued, so every later
        // delivery posted to main finds it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> loadFeedAds(cb));
            return;
        }
        this.listener = cb;
        DirichletRuntime runtime = DirichletRuntime.getInstance();

        ModuleReadyCallback handler = new ModuleReadyCallback(this, runtime);
        runtime.runGuarded(new RuntimeTask(handler));
    }

    /**
     * Native Feed flow: check the required exports, then queue instance creation on the Core runtime.
     */
    public void checkExportsAndLoad(DirichletRuntime runtime, WasmModule module) {
        // A load that was destroyed or already answered, while the module was loading, stops here
        // without an error.
        if (destroyed.get() || callbackDelivered) return;

        // ── Report the first missing export ──
        for (String export : new String[]{
                EXPORT_LOAD, EXPORT_EVENT_ROUTER, EXPORT_BIDDING,
                EXPORT_IS_VALID,
                EXPORT_PRESENT_MEDIA, EXPORT_RENDER_MEDIA}) {
            if (!module.hasExport(export)) {
                handleError(new IllegalStateException(
                        "Core Native Feed export missing: " + export));
                return;
            }
        }

        // instantiateNativeFeed runs on the runtime worker thread. If the queue refuses the task,
        // the load fails right away.
        if (!runtime.postToWorker(() -> instantiateNativeFeed(runtime, module))) {
            handleError(new IllegalStateException("Core runtime queue unavailable"));
        }
    }

    public void handleError(Exception e) {
        // Callable from any thread. Nothing is posted if markFailed reports 3. A fallback ad is
        // allowed only if it reports 1, meaning the load request was already submitted.
        int currentState = loadState.markFailed();
        if (currentState == 3) return;
        boolean canFb = currentState == 1;

        // ── Failure delivery to UI (always on main) ──
        mainHandler.post(() -> failOrFallback(e, canFb));
    }

    // ═══ Runs on the main thread ═══
    public void failOrFallback(Exception e, boolean canFb) {
        if (destroyed.get() || callbackDelivered) return;

        // The instance is destroyed before the listener is called and the reference is cleared, so
        // release later finds nothing to destroy twice.
        WasmInstance instance = instanceRef.get();
        instanceRef = new WeakReference<>(null);
        if (instance != null) instance.destroy();
        callbackDelivered = true;
        TapAdNative.FeedAdListener cb = listener;
        // The listener is taken and cleared, so it receives exactly one callback from this loader.
        listener = null;
        if (cb != null) {
            if (canFb) {
                // The load request was already sent: deliver the built-in fallback ad instead of an error.
                Context context = contextRef.get();
                cb.onFeedAdLoad(buildFallbackAds(context != null ? context : appContext));
            } else {
                // ErrorMapper supplies the code, using INTERNAL_ERROR when the exception yields
                // none, and the message.
                cb.onError(ErrorMapper.errorCode(e, ErrorCodeEnum.INTERNAL_ERROR.getCode()), ErrorMapper.errorMessage(e));
            }
        }
    }

    // ═══ Success path ═══
    public void notifyLoaded(List out) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> notifyLoaded(out));
            return;
        }
        // Same one-shot rule as failOrFallback. A batch arriving after an error or after destroy
        // is discarded.
        if (destroyed.get() || callbackDelivered) return;
        callbackDelivered = true;
        TapAdNative.FeedAdListener cb = listener;
        listener = null;
        if (cb != null) cb.onFeedAdLoad(out);
    }

    // ═══ Runs the task once the loader is destroyed (immediately if it already is) ═══
    public void runWhenReady(Runnable task) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> runWhenReady(task));
            return;
        }
        // If the loader is already destroyed, the task runs at once on the main thread. Otherwise
        // it waits in pendingTask until release.
        if (destroyed.get()) {
            if (task != null) task.run();
            return;
        }
        pendingTask = task;
    }

    // ═══ Releases all items and the Core instance ═══
    public void release() {
        // The loop runs over a copy, so the map is not walked while items release themselves. It
        // is cleared afterwards.
        List<FeedAd> snapshot = new ArrayList<>(feedItems.values());
        for (FeedAd ad : snapshot) ad.release(false);
        feedItems.clear();
        listener = null;
        WasmInstance inst = instanceRef.get();
        instanceRef = new WeakReference<>(null);
        if (inst != null) inst.destroy();
        Runnable task = pendingTask;
        pendingTask = null;
        // The pending task runs last, after items and the instance are gone.
        if (task != null) task.run();
    }

    // ═══ Release is performed on the main thread ═══
    public void destroy() {
        // The compare-and-set makes only the first destroy call release anything. Off the main
        // thread, the release is posted to main.
        if (!destroyed.compareAndSet(false, true)) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::release);
            return;
        }
        release();
    }

    /** Returns the loader's Core instance unless it is missing or destroyed. */
    public static WasmInstance getActiveInstance(NativeFeedAdLoader loader) {
        WasmInstance i = loader.instanceRef.get();
        if (i != null) {
            boolean instanceDestroyed;
            // The instance's destroyed flag is read under the instance's own lock.
            synchronized (i) {
                instanceDestroyed = i.destroyed;
            }
            if (!instanceDestroyed) {
                return i;
            }
        }
        return null;
    }

    public static JSONObject buildTypeJson(String type) {
        JSONObject o = new JSONObject();
        try {
            o.put("type", type);
        } catch (Throwable ignored) {
        }
        return o;
    }

    public static boolean isWifiConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo active = cm != null ? cm.getActiveNetworkInfo() : null;
            // Any exception, such as a missing permission, yields false instead of propagating.
            return active != null && active.isConnected()
                    && active.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Throwable t) {
            return false;
        }
    }

    public static int dpToPx(Context context, int dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // A non-positive density is treated as 1. For example, 16 dp at density 2.75 gives
        // Math.round(44.0) = 44 px.
        if (scale <= 0f) scale = 1f;
        return Math.round(dp * scale);
    }
}
