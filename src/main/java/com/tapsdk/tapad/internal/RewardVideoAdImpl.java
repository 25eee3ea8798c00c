/*
 * Drives one reward video through the core. checkExportsAndLoad verifies the module; then, on the
 * runtime worker, it initializes the publisher, creates an instance that reports to onEvent, and
 * asks that instance to load. onEvent turns the load event into mediaExtraInfo and price and posts
 * onLoad. It turns an error event into handleError and forwards show-time events to
 * dispatchAdEvent on the main thread. isValid and show query and present through the same
 * instance, and sendBidNotification passes the win or loss data on. dispose destroys the instance
 * and its surfaces once, and disposed stops every path after that.
 */
package com.tapsdk.tapad.internal;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapRewardVideoAd;
import com.tapsdk.tapad.exceptions.AdException;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.HostAPIImpl;
import com.tapsdk.tapad.internal.runtime.WasmInstance;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.runtime.plugin.AdEventListener;
import com.tapsdk.tapad.internal.runtime.plugin.stub.BaseAdActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * A reward video ad. The app's load makes two: an owner, whose loadCallback tells the app, and
 * its child, the ad itself, which loads through a core instance and hands its outcome to the owner
 * (PairLoadCallback). Whichever outcome detaches the child first is the one the app hears.
 */
public final class RewardVideoAdImpl implements AdEventListener {
    /** The core's exports a reward video needs; all are checked before an instance is made. */
    static final String[] EXPORTS = {
            "ad_load_instance",
            "ad_is_ready_instance",
            "ad_present_reward_video_instance_v2",
            "ad_render_reward_video",
            "ad_send_win_notification_instance",
            "ad_send_loss_notification_instance"
    };

    public final Context appContext;
    public final AdRequest adRequest;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only by dispose. Once it is true, events, listener calls and isValid stop, and a load
     * still being prepared destroys its new instance.
     */
    public final AtomicBoolean disposed = new AtomicBoolean(false);
    /** The owner's ad while its load is pending. */
    public final AtomicReference<RewardVideoAdImpl> child = new AtomicReference<>();
    /**
     * Replaced in full on each load event while its own monitor is held.
     */
    public final HashMap<String, Object> mediaExtraInfo = new HashMap<>();
    public LoadCallback loadCallback;
    /**
     * Volatile because the worker writes it while main-thread calls read it; readers copy it to a
     * local first.
     */
    public volatile WasmInstance instance;
    public volatile TapRewardVideoAd.RewardAdInteractionListener interactionListener;
    public volatile RewardVideoAdWrapper wrapper;
    /**
     * Taken from the load event's price field, which defaults to 0.
     */
    public volatile long price;

    public RewardVideoAdImpl(Context context, AdRequest adRequest) {
        // Keeps the application context so no Activity passed in is retained.
        this.appContext = context.getApplicationContext();
        this.adRequest = adRequest;
    }

    /** A missing export fails the load before any instance; the instance is made on the worker. */
    public void checkExportsAndLoad(DirichletRuntime runtime, WasmModule module) {
        // A disposed ad is not loaded and reports nothing.
        if (disposed.get()) return;
        // The exports are checked on the calling thread, so a core that lacks one fails before any
        // work reaches the worker.
        for (String export : EXPORTS) {
            if (!module.hasExport(export)) {
                handleError(new IllegalStateException("Core RewardVideo export missing: " + export));
                return;
            }
        }
        boolean queued = runtime.postToWorker(() -> {
            try {
                // Settings must reach the module before an instance is made, and a false result
                // ends the load as an error.
                if (!AdRuntimeSupport.INSTANCE.initializePublisher(appContext, runtime, module)) {
                    handleError(new IllegalStateException("ADN publisher is not initialized"));
                    return;
                }
                // The result of create is read through get(), and a null is treated as a failed
                // creation.
                WasmInstance created = WasmInstance.create(module, this::onEvent).get();
                if (created == null) {
                    handleError(new IllegalStateException("Core RewardVideo instance creation failed"));
                    return;
                }
                // Stored before the disposed check: a dispose that runs after this line finds the
                // instance itself, and one that ran earlier is handled just below.
                instance = created;
                // Disposed while the instance was being made: dispose found none to destroy.
                if (disposed.get()) {
                    created.destroy();
                    return;
                }
                // The load's outcome arrives later through onEvent, not as the result of this
                // call.
                module.invoke("ad_load_instance", created.instanceId, "reward_video",
                        AdRequestJson.toJson(adRequest).toString());
            } catch (Throwable t) {
                // Any exception from settings, creation or the load call, including a
                // JSONException from the request body, becomes a load failure.
                handleError(new RuntimeException("Core RewardVideo preparation failed", t));
            }
        });
        // A refused post would otherwise leave the load with no outcome.
        if (!queued) handleError(new IllegalStateException("Core runtime queue unavailable"));
    }

    /** The core's events: the load's outcome on the instance, the shown ad's on its surface. */
    @Override
    public void onEvent(String type, String data) {
        // Events after dispose are dropped, so the app hears nothing from a released ad.
        if (disposed.get()) return;
        switch (type) {
            case "onRewardVideoAdLoaded":
                try {
                    JSONObject root = new JSONObject(data == null ? "{}" : data);
                    HashMap<String, Object> extras = ExtrasParser.parse(root);
                    price = root.optLong("price", 0L);
                    extras.put("bid_price", price);
                    // For example, {"price": 150, "track_id": "t"} gives bid_price 150 and
                    // adn_track_id "t"; a missing request_id falls back to the AdRequest's own.
                    extras.put("adn_track_id", root.optString("adn_track_id", root.optString("track_id")));
                    extras.put("request_id", root.optString("request_id", adRequest.requestId));
                    extras.put("req_uuid", root.optString("req_uuid"));
                    // The map is cleared and refilled in one locked block, so a reader holding the
                    // same lock never sees it half filled.
                    synchronized (mediaExtraInfo) {
                        mediaExtraInfo.clear();
                        mediaExtraInfo.putAll(extras);
                    }
                } catch (Exception ignored) {
                    // An unreadable event still loads the ad, with no price or extras.
                }
                // The callback is read and disposed is checked again on the main thread, because a
                // dispose may land between the event and the post.
                mainHandler.post(() -> {
                    LoadCallback callback = loadCallback;
                    if (callback != null && !disposed.get()) callback.onLoad(this);
                });
                break;
            case "onRewardVideoAdError":
                handleError(ErrorMapper.parseError(data));
                break;
            case "onAdShow":
            case "onAdClick":
            case "onAdClose":
            case "onVideoError":
                // Event types not listed fall through the switch and are ignored.
                mainHandler.post(() -> dispatchAdEvent(type));
                break;
        }
    }

    public void dispatchAdEvent(String type) {
        // The field is read once, so a concurrent dispose cannot null it between the check and the
        // call; the app receives the wrapper, not this object.
        TapRewardVideoAd.RewardAdInteractionListener listener = interactionListener;
        if (listener == null || disposed.get()) return;
        switch (type) {
            case "onAdShow":
                listener.onAdShow(wrapper);
                break;
            case "onAdClick":
                listener.onAdClick(wrapper);
                break;
            case "onAdClose":
                listener.onAdClose(wrapper);
                break;
            case "onVideoError":
                // The shown ad failed: released at once, so nothing follows the error.
                listener.onVideoError(wrapper);
                dispose();
                break;
        }
    }

    /** A load failure, to the load callback on the main thread. */
    public void handleError(Exception e) {
        // Posted, so onFail runs on the main thread whatever thread failed, and the callback field
        // is read at run time.
        mainHandler.post(() -> {
            LoadCallback callback = loadCallback;
            if (callback != null) callback.onFail(e);
        });
    }

    /** The owner's side of its child's load: the first outcome detaches the child and is delivered. */
    public void onLoaded(RewardVideoAdImpl loadedChild, RewardVideoAdImpl ad) {
        LoadCallback callback = loadCallback;
        // The child is detached even when there is no callback, so a later outcome for the same
        // child is dropped either way.
        if (detachChild(loadedChild) && callback != null) callback.onLoad(ad);
    }

    public boolean detachChild(RewardVideoAdImpl ad) {
        // Succeeds only while ad is the pending child, and it also clears the slot, so it returns
        // true at most once per child.
        return child.compareAndSet(ad, null);
    }

    /**
     * The owner tells the app its load failed. A reward video has no fallback ad, so the failure
     * reaches the listener whether or not one is allowed.
     */
    public void deliverFailure(boolean fallbackAllowed, int code, String message) {
        LoadCallback callback = loadCallback;
        if (callback != null) callback.onFail(new AdException(code, message));
    }

    /** The core decides: loaded and not yet presented. Any failure counts as not valid. */
    public boolean isValid() {
        WasmInstance current = instance;
        if (disposed.get() || current == null || current.isDestroyed()) return false;
        try {
            // Any value other than 1 counts as not ready.
            return current.module.invokeForInt("ad_is_ready_instance", current.instanceId) == 1;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Registers the ad's surface with the activity and asks the core to present the ad, which it
     * opens in an ad activity. 0 when presented; 3 when the ad is not valid, the activity is
     * closing, or the core could not present it (a surface id of 0 or below).
     */
    public int show(Activity activity) {
        WasmInstance current = instance;
        if (!isValid() || activity == null || activity.isFinishing() || activity.isDestroyed()) return 3;
        try {
            // Registration comes before the present call; when the runtime has no host API, the
            // present is still attempted.
            HostAPIImpl hostApi = DirichletRuntime.getInstance().hostApi;
            if (hostApi != null) {
                hostApi.registerAdSurface(current.instanceId, current.module, this, this, activity);
            }
            // The present flags, as the interstitial's: shown (1), from a live activity (2) that
            // is visible (4).
            return current.module.invokeForInt("ad_present_reward_video_instance_v2", current.instanceId, 7) > 0 ? 0 : 3;
        } catch (Throwable t) {
            return 3;
        }
    }

    /** The core's win or loss notice with the app's entries; without a live instance, nothing. */
    public void sendBidNotification(Map bidResult, boolean win) {
        WasmInstance current = instance;
        if (current == null || current.isDestroyed()) return;
        try {
            // The app's map becomes a JSON string, and a null map sends {}; failures are swallowed
            // so a notice never throws into the app.
            current.module.invoke(win ? "ad_send_win_notification_instance" : "ad_send_loss_notification_instance",
                    current.instanceId, (bidResult == null ? new JSONObject() : new JSONObject(bidResult)).toString());
        } catch (Throwable ignored) {
        }
    }

    /** Runs once: closes the ad's surfaces and destroys its instance. */
    public void dispose() {
        // compareAndSet makes repeated or concurrent calls return early after the first one.
        if (!disposed.compareAndSet(false, true)) return;
        WasmInstance old = instance;
        // Cleared first, so show, isValid and sendBidNotification find no instance from here on.
        instance = null;
        interactionListener = null;
        if (old != null) {
            // The instance's surfaces are released before the instance itself is destroyed.
            BaseAdActivity.releaseSurfaces(old.instanceId);
            old.destroy();
        }
    }
}
