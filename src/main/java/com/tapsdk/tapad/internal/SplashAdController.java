/*
 * Drives one splash ad through a core runtime module. It checks the module's exports, creates a
 * runtime instance on the worker, asks it to load, and turns the instance's string events into
 * load, error and interaction callbacks. After the load, presentSplash hands the instance a
 * surface host inside the container that createContainer builds. Failures before any interaction
 * switch to an image fallback view that uses the loaded image URL. The flags requestState, loaded,
 * ready and shown gate each step. destroy tears down the tracker, fallback view, surface host,
 * instance and container.
 */
package com.tapsdk.tapad.internal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapSplashAd;
import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.internal.ionia.ImpressionTracker;
import com.tapsdk.tapad.internal.ionia.IoniaManager;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.HostAPIImpl;
import com.tapsdk.tapad.internal.runtime.ViewIdResolver;
import com.tapsdk.tapad.internal.runtime.WasmInstance;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.runtime.image.ImageCacheTrimmer;
import com.tapsdk.tapad.internal.runtime.plugin.AdEventListener;
import com.tapsdk.tapad.internal.runtime.plugin.stub.InlineSurfaceHost;
import com.tapsdk.tapad.internal.runtime.plugin.stub.SurfaceHostRegistry;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class SplashAdController implements AdEventListener {

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Context context;
    public final AdRequest request;
    /**
     * failLoad reads this through markFailed. It is 0 until prepareCoreInstance moves it to 1 just
     * before ad_load_instance. A markFailed result of 3 suppresses the report, and 1 turns the
     * failure into fallback mode.
     */
    public final AdLoadState requestState = new AdLoadState();
    /**
     * Tracking fields from the last load event, replaced as a whole by putTrackingFields; every
     * read and write synchronizes on the map itself.
     */
    public final HashMap extras = new HashMap();
    public final AtomicBoolean destroyed = new AtomicBoolean(false);

    /**
     * Written from the worker in prepareCoreInstance and read or cleared elsewhere, hence
     * volatile. Every teardown path swaps in an empty reference before destroying the old
     * instance.
     */
    public volatile WeakReference<WasmInstance> instanceRef = new WeakReference<>(null);
    public FrameLayout container;
    public SplashFallbackView fallbackView;
    public TapAdNative.SplashAdListener splashListener;
    public TapSplashAd.AdInteractionListener interactionListener;
    public ImpressionTracker tracker;

    /**
     * -1 means no surface host; presentSplash stores a positive id from createHost, and teardown
     * resets it to -1.
     */
    public int hostId = -1;
    public String adnTrackId = "";
    public String imageUrl = "";
    public long price;
    public volatile long expireTime;
    /**
     * Set when a load fails after the load call was made, so presentSplash shows the fallback
     * image instead of the core.
     */
    public boolean fallbackMode;
    public volatile boolean ready;
    public volatile boolean shown;
    public boolean loaded;
    /**
     * True once the fallback view is up; it blocks a second showFallback and stops a close from
     * the core from destroying the controller.
     */
    public boolean fallbackActive;
    /**
     * Set by onAdShow or by the fallback. From then on, onErrorCode neither destroys the
     * controller nor switches to the fallback.
     */
    public boolean interactionStarted;

    public SplashAdController(Context context, AdRequest request) {
        // Only the application context is kept, so the controller holds no reference to the
        // caller's activity.
        this.context = context.getApplicationContext();
        this.request = request;
    }

    /**
     * Runs on the caller's thread. A destroyed or already-loaded controller does nothing. A
     * missing export among the six fails the load at once, and so does a worker queue that refuses
     * the task.
     */
    public void loadCoreSplash(DirichletRuntime runtime, WasmModule module) {
        if (destroyed.get() || loaded) {
            return;
        }
        String[] requiredExports = {
                "ad_load_instance",
                "ad_is_ready_instance",
                "ad_present_splash_instance_v2",
                "ad_render_splash",
                "ad_send_win_notification_instance",
                "ad_send_loss_notification_instance",
        };
        for (String export : requiredExports) {
            if (!module.hasExport(export)) {
                failLoad(new IllegalStateException("Core Splash export missing: " + export));
                return;
            }
        }
        if (!runtime.postToWorker(() -> prepareCoreInstance(runtime, module))) {
            failLoad(new IllegalStateException("Core runtime queue unavailable"));
        }
    }

    /**
     * Worker step: initialize the publisher, create an instance with onEvent as its event sink,
     * register the ad surface, then call load with the request as JSON. Any throwable becomes a
     * load failure.
     */
    public void prepareCoreInstance(DirichletRuntime runtime, WasmModule module) {
        try {
            if (!AdRuntimeSupport.INSTANCE.initializePublisher(context, runtime, module)) {
                failLoad(new IllegalStateException("ADN publisher is not initialized"));
                return;
            }
            WeakReference<WasmInstance> created = WasmInstance.create(module, this::onEvent);
            WasmInstance instance = created.get();
            // Stored before the check, so a destroy() that runs after the check still finds it.
            instanceRef = created;
            // A destroy() that landed while the instance was being created makes the fresh
            // instance get destroyed here and the load reported as failed.
            if (instance == null || destroyed.get()) {
                if (instance != null) {
                    instance.destroy();
                }
                failLoad(new IllegalStateException("Core Splash instance creation failed"));
                return;
            }
            runtime.registerAdSurface(instance.instanceId, module, this, this);
            JSONObject requestJson = AdRequestJson.toJson(request);
            // compareAndSet allows at most one ad_load_instance call per controller. Moving the
            // state to 1 makes any later failure become fallback mode rather than an error.
            if (requestState.state.compareAndSet(0, 1)) {
                module.invoke("ad_load_instance", instance.instanceId, "splash", requestJson.toString());
            }
        } catch (Throwable e) {
            failLoad(new RuntimeException("Core Splash preparation failed", e));
        }
    }

    /**
     * Returns null for a cleared reference or an instance already marked destroyed. The flag is
     * read while holding the instance's own lock.
     */
    public WasmInstance currentInstance() {
        WasmInstance instance = instanceRef.get();
        if (instance == null) {
            return null;
        }
        synchronized (instance) {
            return instance.destroyed ? null : instance;
        }
    }

    /**
     * Replaces the core-rendered splash with a SplashFallbackView drawn into the same container.
     * It runs at most once and never after destroy.
     */
    public void showFallback() {
        if (destroyed.get() || fallbackActive) {
            return;
        }
        // On the main thread with a live host, the host is destroyed and its container becomes the
        // fallback's parent. Otherwise only the id is forgotten and the existing container is
        // kept.
        if (hostId > 0) {
            InlineSurfaceHost surface = SurfaceHostRegistry.findHost(hostId);
            FrameLayout surfaceRoot;
            if (surface != null && Looper.myLooper() == Looper.getMainLooper()) {
                surface.destroy(false, true);
                surfaceRoot = surface.container;
            } else {
                surfaceRoot = null;
            }
            if (surfaceRoot != null) {
                container = surfaceRoot;
            }
            hostId = -1;
        }
        WasmInstance instance = instanceRef.get();
        instanceRef = new WeakReference<>(null);
        if (instance != null) {
            instance.destroy();
        }
        FrameLayout parent = container;
        // Without a container nothing can be drawn; fallbackActive stays false, so a later call
        // can try again.
        if (parent == null) {
            return;
        }
        fallbackActive = true;
        // Marks interaction as started so later error codes from the core do not close the splash
        // or re-enter the fallback.
        interactionStarted = true;
        String url = imageUrl;
        SplashFallbackListener listener = new SplashFallbackListener(this);
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Splash fallback must start on the main thread");
        }
        fallbackView = new SplashFallbackView(parent, url, listener);
    }

    /**
     * Event sink for the core instance; everything is ignored after destroy. Handlers that touch
     * views are posted to mainHandler instead of running inline.
     */
    @Override
    public void onEvent(String type, String data) {
        if (destroyed.get()) {
            return;
        }
        switch (type) {
            case "onSplashAdLoaded":
                try {
                    JSONObject json = new JSONObject(data != null ? data : "{}");
                    price = json.optLong("price", 0);
                    String adnTrackId = json.optString("adn_track_id", "");
                    String trackId = json.optString("track_id", "");
                    // A non-empty adn_track_id wins over track_id; for example,
                    // {"adn_track_id":"","track_id":"t1"} yields "t1".
                    this.adnTrackId = TextUtils.isEmpty(adnTrackId)
                            ? (trackId != null ? trackId : "") : adnTrackId;
                    imageUrl = json.optString("image_url", "");
                    // A negative or missing expire_time is stored as 0.
                    expireTime = Math.max(0L, json.optLong("expire_time", 0L));
                    // Must follow the price and adnTrackId assignments above, because
                    // putTrackingFields copies both into extras.
                    putTrackingFields(json);
                    String uuid;
                    // req_uuid is read back from extras that putTrackingFields has just refilled;
                    // if it is absent, the tracker gets "".
                    synchronized (extras) {
                        Object value = extras.get("req_uuid");
                        uuid = value != null ? String.valueOf(value) : "";
                    }
                    tracker = new ImpressionTracker(0L, this.adnTrackId, uuid);
                    reportLoaded();
                } catch (Throwable ignored) {
                    // Malformed metadata is ignored; the ad is still marked ready.
                }
                ready = true;
                notifyLoaded();
                break;
            // A video failure keeps the ad but swaps in the static fallback image.
            case "onVideoError":
                mainHandler.post(this::showFallback);
                break;
            case "onSplashAdError":
                failLoad(ErrorMapper.parseError(data));
                break;
            case "onError":
            case "onCoreRuntimeFatal":
                // Once the ad is loaded or on screen, a fatal error degrades to the fallback
                // image. Before that, it fails the load. After presentSplash, ready is false but
                // shown is true, so this branch still applies.
                if (shown || ready) {
                    mainHandler.post(this::showFallback);
                } else {
                    failLoad(ErrorMapper.parseError(data));
                }
                break;
            case "onAdShow":
                // Marks the start of interaction, which turns off the close and fallback branches
                // in onErrorCode.
                interactionStarted = true;
                if (tracker != null) {
                    tracker.resume();
                }
                if (interactionListener != null) {
                    interactionListener.onAdShow();
                }
                break;
            case "onAdValidShow":
                if (interactionListener != null) {
                    interactionListener.onAdValidShow();
                }
                break;
            case "onAdClick":
                if (interactionListener != null) {
                    interactionListener.onAdClick();
                }
                break;
            case "onAdTimeOver":
                if (interactionListener != null) {
                    interactionListener.onAdTimeOver();
                }
                break;
            case "onAdSkip":
                if (interactionListener != null) {
                    interactionListener.onAdSkip();
                }
                break;
            case "onAdClose":
                // While the fallback view is showing, a close from the core does not destroy the
                // controller. Destroy touches views, so it is posted to the main thread.
                if (!fallbackActive) {
                    mainHandler.post(this::destroy);
                }
                break;
        }
    }

    /**
     * Only the first call does anything, because of the compareAndSet. It removes views from the
     * container. Listeners are cleared last, so no callback reaches the app after teardown.
     */
    public void destroy() {
        if (!destroyed.compareAndSet(false, true)) {
            return;
        }
        if (tracker != null) {
            tracker.stop();
        }
        tracker = null;
        SplashFallbackView view = fallbackView;
        fallbackView = null;
        // The view's released flag makes its callbacks, cached image and children get released at
        // most once.
        if (view != null && view.released.compareAndSet(false, true)) {
            view.handler.removeCallbacks(view.countdownRunnable);
            view.handler.removeCallbacks(view.timeoutRunnable);
            ImageCacheTrimmer.release(view.imageHandle);
            view.container.removeAllViews();
        }
        if (hostId > 0) {
            SurfaceHostRegistry.destroyHost(hostId);
            hostId = -1;
        }
        WasmInstance instance = instanceRef.get();
        instanceRef = new WeakReference<>(null);
        if (instance != null) {
            instance.destroy();
        }
        // Detaches the container from whatever parent the app added it to, then empties it.
        if (container != null && container.getParent() instanceof ViewGroup) {
            ((ViewGroup) container.getParent()).removeView(container);
        }
        if (container != null) {
            container.removeAllViews();
        }
        container = null;
        ready = false;
        shown = false;
        splashListener = null;
        interactionListener = null;
    }

    /**
     * Schedules an Ionia trigger keyed by the stored req_uuid, or by "" when none was received.
     */
    public void reportLoaded() {
        Object uuid;
        synchronized (extras) {
            uuid = extras.get("req_uuid");
        }
        IoniaManager.INSTANCE.scheduleTrigger(uuid == null ? "" : String.valueOf(uuid), "", false, 0L);
    }

    /**
     * Hops to the main thread, then delivers onSplashAdLoad at most once. loaded is set and the
     * listener is cleared before the call, so a re-entrant call finds nothing to do. Both a real
     * load and fallback mode end here.
     */
    public void notifyLoaded() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::notifyLoaded);
            return;
        }
        if (destroyed.get() || loaded) {
            return;
        }
        loaded = true;
        SplashAdWrapper wrapper = new SplashAdWrapper(this);
        TapAdNative.SplashAdListener listener = splashListener;
        splashListener = null;
        if (listener != null) {
            listener.onSplashAdLoad(wrapper);
        }
    }

    /**
     * markFailed decides the path. A result of 3 reports nothing. A result of 1 means the load
     * call was already made, so the ad is reported as loaded in fallback mode. Any other result
     * reaches the listener as an error. Dispatch always happens on the main thread.
     */
    public void failLoad(final Exception exception) {
        final int state = requestState.markFailed();
        if (state == 3) {
            return;
        }
        final boolean fallback = state == 1;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> dispatchError(exception, fallback));
            return;
        }
        dispatchError(exception, fallback);
    }

    /**
     * Skipped after destroy, or once a load or error has already been delivered. Both branches
     * drop and destroy the instance.
     */
    public void dispatchError(Exception exception, boolean fallback) {
        if (destroyed.get() || loaded) {
            return;
        }
        WasmInstance instance = instanceRef.get();
        instanceRef = new WeakReference<>(null);
        if (instance != null) {
            instance.destroy();
        }
        if (fallback) {
            fallbackMode = true;
            ready = true;
            notifyLoaded();
            return;
        }
        // Setting loaded here blocks any later notifyLoaded or second error from reaching the app.
        loaded = true;
        CommonListener listener = splashListener;
        splashListener = null;
        if (listener != null) {
            // The code comes from the exception, with INTERNAL_ERROR as the default when none can
            // be derived.
            listener.onError(
                    ErrorMapper.errorCode(exception, ErrorCodeEnum.INTERNAL_ERROR.getCode()),
                    ErrorMapper.errorMessage(exception));
        }
    }

    /**
     * Builds at most one black, full-size container per controller and returns that same container
     * on later calls. Returns null once the controller is destroyed or when no activity is given.
     */
    public static FrameLayout createContainer(SplashAdController controller, Activity activity) {
        if (controller.destroyed.get() || activity == null) {
            return null;
        }
        if (controller.container != null) {
            return controller.container;
        }
        SplashContainerView root = new SplashContainerView(controller, activity);
        root.setBackgroundColor(Color.BLACK);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        root.addOnAttachStateChangeListener(new SplashAttachListener(controller, activity, root));
        controller.container = root;
        return root;
    }

    /**
     * Runs at most once per load: it sets shown and clears ready. Fallback mode, a missing or
     * destroyed instance, or a failed host creation all end in showFallback. Otherwise the core
     * renders into the host and its result code goes to onErrorCode.
     */
    public void presentSplash(Activity activity, SplashContainerView root) {
        if (destroyed.get() || shown || !ready) {
            return;
        }
        shown = true;
        ready = false;
        if (fallbackMode) {
            showFallback();
            return;
        }
        WasmInstance instance = currentInstance();
        if (instance == null) {
            showFallback();
            return;
        }
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        int instanceId = instance.instanceId;
        WasmModule module = instance.module;
        HostAPIImpl hostApi = runtime.hostApi;
        if (hostApi != null) {
            hostApi.registerAdSurface(instanceId, module, this, this, activity);
        }
        hostId = SurfaceHostRegistry.createHost(root, 3);
        // A non-positive id means no host was created.
        if (hostId <= 0) {
            showFallback();
            return;
        }
        module.invokeWithResult("ad_present_splash_instance_v2", this::onErrorCode,
                new Object[]{instanceId, hostId, ViewIdResolver.resolve(root)});
    }

    public void onErrorCode(int code) {
        // Codes in this range close the splash; other non-positive codes switch to the fallback.
        switch (code) {
            case -9360:
            case -9359:
            case -9358:
            case -9357:
            case -9356:
            case -9355:
            case -9354:
            case -9353:
            case -9352:
            case -9351:
                if (!interactionStarted && !destroyed.get()) {
                    destroy();
                    return;
                }
                break;
        }
        // Both branches apply only before any interaction and before destroy. For example, -9355
        // before onAdShow destroys the controller; 0 or -1 shows the fallback; a positive code
        // does nothing; -9355 after onAdShow also does nothing.
        if (code <= 0 && !interactionStarted && !destroyed.get()) {
            showFallback();
        }
    }

    /**
     * Sends the source map as JSON to the win or loss export of the live instance, with a null map
     * sent as {}. Without a live instance nothing is sent, and invoke errors are swallowed.
     */
    public static void sendBidNotification(
            SplashAdController owner, boolean win, Map source) {
        WasmInstance instance = owner.currentInstance();
        if (instance == null) {
            return;
        }
        String export = win
                ? "ad_send_win_notification_instance"
                : "ad_send_loss_notification_instance";
        try {
            JSONObject json = source == null ? new JSONObject() : new JSONObject(source);
            instance.module.invoke(export, instance.instanceId, json.toString());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Rebuilds extras from the parsed JSON plus the bid and ID fields. request_id falls back to
     * the request's own id. trace_id is req_uuid if present, else the request id. For example,
     * with no req_uuid and requestId "r9", trace_id is "r9" and no req_uuid key is written.
     */
    public void putTrackingFields(JSONObject json) {
        HashMap value = ExtrasParser.parse(json);
        value.put("bid_price", price);
        if (!TextUtils.isEmpty(adnTrackId)) {
            value.put("adn_track_id", adnTrackId);
        }
        String requestId = json.optString("request_id", request.requestId);
        if (!TextUtils.isEmpty(requestId)) {
            value.put("request_id", requestId);
        }
        String uuid = json.optString("req_uuid", "");
        if (!TextUtils.isEmpty(uuid)) {
            value.put("req_uuid", uuid);
        }
        String traceId = TextUtils.isEmpty(uuid)
                ? (request.requestId != null ? request.requestId : "") : uuid;
        if (!TextUtils.isEmpty(traceId)) {
            value.put("trace_id", traceId);
        }
        // Clear and putAll run under one lock, so readers never see a mix of old and new fields.
        synchronized (extras) {
            extras.clear();
            extras.putAll(value);
        }
    }
}
