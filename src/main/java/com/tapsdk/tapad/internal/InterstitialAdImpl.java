/*
 * Drives one interstitial ad through a WebAssembly core. startLoad checks the module's exports and
 * queues createInstance on the runtime worker, which builds an instance whose events arrive in
 * onEvent and then calls the load export. The load outcome reaches the publisher's load listener
 * through notifyLoaded or applyError, and an error after the load call has been issued becomes an
 * embedded-shell ad that still reports loaded. show hands presentation to the core with state
 * flags, and core failures lead to startFallback, which shows a FallbackView dialog on the main
 * thread. Whichever of reportError or reportClose runs first fires its callback and then calls
 * release, which destroys the instance and dismisses any fallback view.
 */
package com.tapsdk.tapad.internal;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapInterstitialAd;
import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.internal.ionia.ImpressionTracker;
import com.tapsdk.tapad.internal.ionia.IoniaManager;
import com.tapsdk.tapad.internal.platform.ForegroundMonitor;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.HostAPIImpl;
import com.tapsdk.tapad.internal.runtime.WasmInstance;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.runtime.plugin.AdEventListener;
import com.tapsdk.tapad.internal.runtime.plugin.stub.BaseAdActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * onEvent receives the core's events for this ad, and getTrackId and getRequestUuid answer the
 * session queries.
 */
public final class InterstitialAdImpl implements AdEventListener, AdSessionHandle {
    public final Context appContext;
    public final AdRequest adRequest;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * createInstance moves the state from 0 to 1 just before it calls the load export.
     * handleLoadError ignores errors when it reads 3 and downgrades to the embedded shell when it
     * reads 1.
     */
    public final AdLoadState loadState = new AdLoadState();
    /**
     * Replaced as a whole by mergeExtras on each loaded event and read under its own lock.
     */
    public final HashMap<String, Object> extras = new HashMap<>();
    /**
     * Set once, by release. Almost every entry point returns early when it is true, so a released
     * ad stays silent.
     */
    public final AtomicBoolean destroyed = new AtomicBoolean(false);

    /**
     * Volatile weak holder for the core instance. It is replaced with an empty reference instead
     * of being nulled, and callers go through getCurrentInstance to skip destroyed instances.
     */
    public volatile WeakReference<WasmInstance> instanceRef = new WeakReference<>(null);
    public WeakReference<Activity> activityRef = new WeakReference<>(null);
    public TapAdNative.InterstitialAdListener adListener;
    public TapInterstitialAd.InterstitialAdInteractionListener interactionListener;
    public FallbackView fallbackView;
    public String trackId = "";
    /**
     * True once a load outcome, success or error, has gone to the listener. It blocks any second
     * notifyLoaded or applyError.
     */
    public boolean loaded;
    /**
     * Only decides isReady for the embedded shell. The core path asks the core instead.
     */
    public volatile boolean ready;
    /**
     * Set by show, so isReady turns false and a second show reports an error.
     */
    public volatile boolean presented;
    /**
     * Set by the core's onAdShow or by a started fallback. Once it is true, later failures report
     * an error instead of starting a fallback.
     */
    public boolean showing;
    /**
     * Shared guard for reportError and reportClose, so only one of the two callbacks ever fires.
     */
    public boolean errorReported;
    /**
     * Set only by the extreme downgrade in applyError. show then skips the core and uses the
     * fallback view.
     */
    public boolean embeddedShell;
    public boolean fallbackStarted;
    /**
     * While set, onError and onVideoError do not start the local fallback. onAdShow and a fallback
     * settlement clear it.
     */
    public boolean fallbackTakeover;
    public long bidPrice;

    public InterstitialAdImpl(Context context, AdRequest adRequest) {
        // Keeps the application context, so holding this object does not keep a passed-in activity
        // alive.
        this.appContext = context.getApplicationContext();
        this.adRequest = adRequest;
    }

    public final void startLoad(DirichletRuntime runtime, WasmModule module) {
        // A released ad, or one whose load outcome is already settled, ignores repeated calls.
        if (destroyed.get() || loaded) return;
        String[] required = {
                "ad_load_instance",
                "ad_is_ready_instance",
                "ad_present_interstitial_instance_v2",
                "ad_render_interstitial",
                "ad_send_win_notification_instance",
                "ad_send_loss_notification_instance"
        };
        // All six exports are checked before any work is queued. The resulting error arrives while
        // the load state is still 0, so it is reported as an error rather than downgraded.
        for (String export : required) {
            if (!module.hasExport(export)) {
                handleLoadError(new IllegalStateException("Core Interstitial export missing: " + export));
                return;
            }
        }
        // A false return means the task was never queued, so the load fails at once.
        if (!runtime.postToWorker(() -> createInstance(runtime, module))) {
            handleLoadError(new IllegalStateException("Core runtime queue unavailable"));
        }
    }

    public final void createInstance(DirichletRuntime runtime, WasmModule module) {
        WasmInstance created = null;
        try {
            if (!AdRuntimeSupport.INSTANCE.initializePublisher(appContext, runtime, module)) {
                handleLoadError(new IllegalStateException("ADN publisher is not initialized"));
                return;
            }
            // onEvent is the instance's event sink, so core callbacks arrive in this object,
            // possibly off the main thread.
            WeakReference<WasmInstance> candidate = WasmInstance.create(module, this::onEvent);
            created = candidate.get();
            // Stored before the check, so a release that runs after the check still finds it.
            instanceRef = candidate;
            // An instance created after release is destroyed at once.
            if (created == null || destroyed.get()) {
                if (created != null) created.destroy();
                handleLoadError(new IllegalStateException("Core Interstitial instance creation failed"));
                return;
            }
            runtime.registerAdSurface(created.instanceId, module, this, this);
            JSONObject request = AdRequestJson.toJson(adRequest);
            // Only the first caller moves the state from 0 to 1 and issues the load. From then on,
            // handleLoadError downgrades instead of failing.
            if (!loadState.state.compareAndSet(0, 1)) return;
            module.invoke("ad_load_instance", created.instanceId, "interstitial", request.toString());
        } catch (Throwable t) {
            // Anything thrown here, including by the load export, goes through handleLoadError. If
            // the state is already 1, this becomes a downgrade.
            handleLoadError(new RuntimeException("Core Interstitial preparation failed", t));
        }
    }

    public final void show(Activity activity) {
        // An error report here also releases the ad, so a failed show cannot be retried on this
        // object.
        if (!isReady() || activity == null || activity.isFinishing() || activity.isDestroyed()) {
            reportError();
            return;
        }
        // Set before anything below can fail, so even a show that falls back counts as the one
        // presentation.
        presented = true;
        ready = false;
        activityRef = new WeakReference<>(activity);
        // The embedded shell has no core instance to present, so it always uses the fallback view.
        if (embeddedShell) {
            startFallback("embedded shell");
            return;
        }
        WasmInstance instance = getCurrentInstance();
        if (instance == null) {
            startFallback("Core Interstitial instance unavailable");
            return;
        }
        try {
            DirichletRuntime runtime = DirichletRuntime.getInstance();
            HostAPIImpl hostApi = runtime.hostApi;
            if (hostApi != null) {
                // Unlike the registration made during load, this one also passes the activity.
                hostApi.registerAdSurface(instance.instanceId, instance.module, this, this, activity);
            }
            // Present flags depend on whether the activity is alive and whether the app is in the foreground.
            int state = 1;
            boolean liveVisible = !activity.isFinishing() && !activity.isDestroyed();
            if (liveVisible) {
                state |= 2;
            }
            if (liveVisible || ForegroundMonitor.INSTANCE.foreground.get()) {
                state |= 4;
            }
            // Result codes from the present call go to handleCoreError, which may post a fallback.
            instance.module.invokeWithResult(
                    "ad_present_interstitial_instance_v2",
                    this::handleCoreError,
                    new Object[]{instance.instanceId, state});
        } catch (Throwable t) {
            startFallback("Core Interstitial show failed");
        }
    }

    public final boolean isReady() {
        WasmInstance instance = getCurrentInstance();
        // Once presented or released, the ad is never ready again. The instance is read before
        // these checks but is only used on the core path.
        if (presented || destroyed.get()) return false;
        if (embeddedShell) return ready;
        if (instance == null) return false;
        try {
            // Only a return value of exactly 1 means ready. A throw counts as not ready.
            return instance.module.invokeForInt("ad_is_ready_instance", new Object[]{instance.instanceId}) == 1;
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public final void onEvent(String evt, String payload) {
        if (destroyed.get()) return;
        switch (evt) {
            case "onInterstitialAdLoaded":
                try {
                    // A null payload parses as an empty object, which gives price 0 and empty ids.
                    JSONObject root = new JSONObject(payload == null ? "{}" : payload);
                    bidPrice = root.optLong("price", 0L);
                    String trackId = root.optString("adn_track_id", "");
                    String fallbackTrackId = root.optString("track_id", "");
                    // adn_track_id wins, and track_id is used only when adn_track_id is empty. For
                    // example, {"adn_track_id":"","track_id":"t1"} gives trackId "t1".
                    this.trackId = TextUtils.isEmpty(trackId) ? (fallbackTrackId == null ? "" : fallbackTrackId) : trackId;
                    // mergeExtras reads bidPrice and trackId, so it must run after both are set
                    // above.
                    mergeExtras(root);
                    Object requestUuid;
                    synchronized (extras) {
                        requestUuid = extras.get("req_uuid");
                    }
                    IoniaManager.INSTANCE.scheduleTrigger(
                            requestUuid == null ? "" : String.valueOf(requestUuid),
                            "",
                            false,
                            0L);
                } catch (Throwable ignored) {
                }
                // Reached even when parsing or scheduling threw, so a malformed payload still
                // reports the ad as loaded.
                ready = true;
                notifyLoaded();
                break;

            case "onInterstitialAdError":
                handleLoadError(ErrorMapper.parseError(payload));
                break;

            case "onError":
            case "onVideoError":
                // After show but before anything is on screen, and with no core takeover, the
                // local fallback starts. After onAdShow, an error is reported. Before show, the
                // event counts as a load failure.
                if (presented && !fallbackTakeover && !showing) {
                    mainHandler.post(() -> startFallback(evt));
                } else if (presented && showing) {
                    mainHandler.post(this::reportError);
                } else {
                    handleLoadError(ErrorMapper.parseError(payload));
                }
                break;

            case "onFallbackTerminal":
                handleFallbackSettlement(payload);
                break;

            case "onFallbackTakeoverStarted":
            case "onCoreRuntimeFatal":
                // Only records the takeover. It holds back the local fallback that onError would
                // otherwise start.
                fallbackTakeover = true;
                break;

            case "onAdClick":
            case "onAdValidShow":
                dispatchAdEvent(evt);
                break;

            case "onAdShow":
                // Set before listeners run, so core errors from now on report an error rather than
                // starting a fallback.
                showing = true;
                fallbackTakeover = false;
                dispatchAdEvent(evt);
                break;

            case "onAdClose":
                // Posted so the close callback and the release that follows run on the main
                // thread.
                mainHandler.post(this::reportClose);
                break;
        }
    }

    public final void startFallback(String reason) {
        // Re-posts itself to the main thread, where the dialog has to be built. The checks below
        // then run against the flags as they stand at that moment.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> startFallback(reason));
            return;
        }
        // Skips when released, when a fallback is already running, or once anything is showing.
        if (destroyed.get() || fallbackStarted || showing) return;
        WasmInstance instance = getCurrentInstance();
        // Surfaces registered for this instance are released before the local view takes over.
        if (instance != null) BaseAdActivity.releaseSurfaces(instance.instanceId);
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            reportError();
            return;
        }
        // Both flags are set before the view is shown, so a second call returns early, and core
        // errors arriving meanwhile take the error path.
        fallbackStarted = true;
        showing = true;
        try {
            FallbackCallback callback = new FallbackCallback(this);
            ImpressionTracker impressionTracker = new ImpressionTracker(
                    0L,
                    getTrackId(),
                    getRequestUuid());
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new IllegalStateException("Interstitial fallback must start on main thread");
            }
            FallbackView view = new FallbackView(activity, callback, impressionTracker);
            try {
                view.show();
            } catch (RuntimeException e) {
                view.active = false;
                if (view.dismissed.compareAndSet(false, true)) {
                    view.handler.removeCallbacks(view.timeoutRunnable);
                    view.handler.removeCallbacks(view.progressRunnable);
                    ImpressionTracker tracker = view.tracker;
                    if (tracker != null) tracker.stop();
                    if (view.dialog.isShowing()) view.dialog.dismiss();
                }
                throw e;
            }
            // Stored so that release can dismiss it later.
            fallbackView = view;
        } catch (RuntimeException t) {
            // fallbackStarted is cleared, but reportError then releases the ad, so startFallback
            // returns early from then on.
            fallbackStarted = false;
            reportError();
        }
    }

    public final void handleCoreError(int code) {
        // Codes -9360 through -9351 report an error directly. Any other code of zero or below
        // posts a fallback, and positive codes are ignored. For example, -9355 reports an error,
        // -1 and 0 start the fallback, and 5 does nothing. Both paths do nothing once something is
        // showing or the ad is released.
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
                if (!showing && !destroyed.get()) reportError();
                return;
        }
        if (code <= 0 && !showing && !destroyed.get()) {
            mainHandler.post(() -> startFallback("Core Interstitial surface attach failed: " + code));
        }
    }

    public final void handleFallbackSettlement(String payload) {
        fallbackTakeover = false;
        // A missing or unparsable outcome counts as 2. Outcomes 1 and 3 close the ad. Any other
        // outcome starts the local fallback if nothing is showing yet, or reports an error
        // otherwise.
        int outcome = 2;
        try {
            outcome = new JSONObject(payload == null ? "{}" : payload).optInt("outcome", 2);
        } catch (Throwable ignored) {
        }
        if (outcome == 1 || outcome == 3) {
            mainHandler.post(this::reportClose);
        } else if (!showing) {
            mainHandler.post(() -> startFallback("Core fallback settlement failed"));
        } else {
            mainHandler.post(this::reportError);
        }
    }

    public final void dispatchAdEvent(String event) {
        // Read into a local once, so a release that clears the field between the check and the
        // call cannot cause a null dereference.
        TapInterstitialAd.InterstitialAdInteractionListener listener = interactionListener;
        if (listener != null) {
            switch (event) {
                case "onAdShow":
                    listener.onAdShow();
                    break;
                case "onAdValidShow":
                    listener.onAdValidShow();
                    break;
                case "onAdClick":
                    listener.onAdClick();
                    break;
            }
        }
    }

    public final void notifyLoaded() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::notifyLoaded);
            return;
        }
        // loaded also blocks this method after an error has already been delivered.
        if (destroyed.get() || loaded) return;
        loaded = true;
        LoadedInterstitialAd loadedAd = new LoadedInterstitialAd(this);
        TapAdNative.InterstitialAdListener listener = adListener;
        // The listener is cleared before the call, so the load callback fires at most once even if
        // this method is queued again.
        adListener = null;
        if (listener != null) listener.onInterstitialAdLoad(loadedAd);
    }

    public final void handleLoadError(Exception e) {
        // The state is read here, on the calling thread, before any hop to the main thread, so the
        // choice to downgrade reflects the state at the moment of the error.
        int currentState = loadState.getState();
        if (currentState == 3) return;
        boolean extremeDowngrade = currentState == 1;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> applyError(e, extremeDowngrade));
            return;
        }
        applyError(e, extremeDowngrade);
    }

    public final void applyError(Exception e, boolean extremeDowngrade) {
        if (destroyed.get() || loaded) return;
        WasmInstance old = instanceRef.get();
        // The holder is cleared before the old instance is destroyed, so getCurrentInstance stops
        // returning it.
        instanceRef = new WeakReference<>(null);
        if (old != null) old.destroy();
        // The downgrade reports success with an embedded-shell ad: ready is true, the track id is
        // fixed, and show goes straight to the fallback view.
        if (extremeDowngrade) {
            embeddedShell = true;
            ready = true;
            trackId = "dirichlet-extreme-interstitial";
            extras.put("extreme_fallback", Boolean.TRUE);
            notifyLoaded();
            return;
        }
        // Set on the error path too, so a later loaded event cannot deliver a second outcome.
        loaded = true;
        CommonListener listener = adListener;
        adListener = null;
        if (listener != null) {
            // The code is mapped from the exception, with INTERNAL_ERROR's code passed as the
            // default.
            listener.onError(
                    ErrorMapper.errorCode(e, ErrorCodeEnum.INTERNAL_ERROR.getCode()),
                    ErrorMapper.errorMessage(e));
        }
    }

    public final void reportError() {
        if (errorReported || destroyed.get()) return;
        errorReported = true;
        TapInterstitialAd.InterstitialAdInteractionListener listener = interactionListener;
        if (listener != null) listener.onAdError();
        release();
    }

    public final void reportClose() {
        if (errorReported || destroyed.get()) return;
        errorReported = true;
        TapInterstitialAd.InterstitialAdInteractionListener listener = interactionListener;
        if (listener != null) listener.onAdClose();
        release();
    }

    public final WasmInstance getCurrentInstance() {
        WasmInstance instance = instanceRef.get();
        if (instance == null) return null;
        // The instance's destroyed flag is read under the instance's own lock. A destroyed
        // instance is treated as absent.
        synchronized (instance) {
            return instance.destroyed ? null : instance;
        }
    }

    public final void release() {
        // compareAndSet makes the teardown run once, even when several paths call release.
        if (!destroyed.compareAndSet(false, true)) return;
        FallbackView view = fallbackView;
        fallbackView = null;
        if (view != null) {
            view.active = false;
            if (view.dismissed.compareAndSet(false, true)) {
                view.handler.removeCallbacks(view.timeoutRunnable);
                view.handler.removeCallbacks(view.progressRunnable);
                ImpressionTracker tracker = view.tracker;
                if (tracker != null) tracker.stop();
                if (view.dialog.isShowing()) view.dialog.dismiss();
            }
        }
        // Surfaces are released only for a live instance. After that, the holder is cleared and
        // the instance destroyed.
        WasmInstance instance = getCurrentInstance();
        if (instance != null) BaseAdActivity.releaseSurfaces(instance.instanceId);
        WasmInstance old = instanceRef.get();
        instanceRef = new WeakReference<>(null);
        if (old != null) old.destroy();
        ready = false;
        presented = false;
        // With both listeners cleared, no publisher callback can fire after release.
        adListener = null;
        interactionListener = null;
        activityRef = new WeakReference<>(null);
    }

    @Override
    public final String getTrackId() {
        // A track id is exposed only when a request uuid is known. With no req_uuid in extras,
        // this returns an empty string even if trackId is set.
        return TextUtils.isEmpty(getRequestUuid()) ? "" : trackId;
    }

    @Override
    public final String getRequestUuid() {
        synchronized (extras) {
            Object value = extras.get("req_uuid");
            return value == null ? "" : String.valueOf(value);
        }
    }

    public static void sendNotification(InterstitialAdImpl adImpl, boolean isWin, Map<String, Object> map) {
        WasmInstance instance = adImpl.getCurrentInstance();
        // Without a live instance nothing is sent. Any failure while building or sending is
        // swallowed, and a null map sends {}.
        if (instance == null) return;
        try {
            JSONObject extras = map == null ? new JSONObject() : new JSONObject(map);
            String export = isWin ? "ad_send_win_notification_instance"
                    : "ad_send_loss_notification_instance";
            instance.module.invoke(export, instance.instanceId, extras.toString());
        } catch (Throwable ignored) {
        }
    }

    public final void mergeExtras(JSONObject root) {
        // A fresh map is built and then swapped in under the extras lock, so locked readers never
        // see a half-filled map.
        HashMap<String, Object> parsed = ExtrasParser.parse(root);
        parsed.put("bid_price", bidPrice);
        String adnTrackId = trackId;
        if (!TextUtils.isEmpty(adnTrackId)) {
            parsed.put("adn_track_id", adnTrackId);
        }
        // request_id falls back to the request's own id. trace_id below takes req_uuid when
        // present, else the request id. For example, a payload with no req_uuid and request id
        // "r1" gives request_id "r1", trace_id "r1" and no req_uuid entry.
        String requestId = root.optString("request_id", adRequest.requestId);
        if (!TextUtils.isEmpty(requestId)) parsed.put("request_id", requestId);
        String runtimeRequestUuid = root.optString("req_uuid", "");
        if (!TextUtils.isEmpty(runtimeRequestUuid)) {
            parsed.put("req_uuid", runtimeRequestUuid);
        }
        String traceId = runtimeRequestUuid;
        if (TextUtils.isEmpty(traceId)) traceId = adRequest.requestId == null ? "" : adRequest.requestId;
        if (!TextUtils.isEmpty(traceId)) parsed.put("trace_id", traceId);
        synchronized (extras) {
            // Clearing first drops every earlier key, including any extreme_fallback marker.
            extras.clear();
            extras.putAll(parsed);
        }
    }
}
