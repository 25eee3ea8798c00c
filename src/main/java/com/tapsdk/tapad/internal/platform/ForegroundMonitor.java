/*
 * Tracks whether the app has any started activity and reports entering and leaving the foreground
 * as runtime events. register installs this object as lifecycle callbacks, listens for screen off,
 * screen on and unlock broadcasts, and seeds state from an activity already showing; it does this
 * work once, on the main thread, given an Application context. A start marks the app foreground at
 * once, while the stop of the last tracked activity schedules a delayed check that reports
 * background only if no activity started meanwhile. Events from this class go through reportEvent,
 * which defers postEvent through the runtime's postToWorker.
 */
package com.tapsdk.tapad.internal.platform;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tapsdk.tapad.internal.observability.Observability;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.RuntimeBridge;
import com.tapsdk.tapad.internal.runtime.RuntimeResponse;
import com.tapsdk.tapad.internal.utils.ActivityUtils;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ForegroundMonitor implements Application.ActivityLifecycleCallbacks {

    /**
     * Grace period after the last activity stops; a start within 700 ms cancels the pending check,
     * so an activity recreated or swapped in during that window yields no background event.
     */
    private static final long BACKGROUND_DELAY_MS = 700L;

    public static final ForegroundMonitor INSTANCE = new ForegroundMonitor();

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by the first register call that gets this far with an Application, so the callbacks and
     * the receiver are installed at most once.
     */
    public final AtomicBoolean registered = new AtomicBoolean();
    /**
     * Last reported state; onForegroundChanged reports only when it can flip this, so repeated
     * calls with the same value do nothing.
     */
    public final AtomicBoolean foreground = new AtomicBoolean();
    public final CopyOnWriteArrayList<Object> listeners = new CopyOnWriteArrayList<>();
    /**
     * Started activities, held through weak keys so the set alone does not keep an activity
     * reachable; a stop that leaves it empty is what schedules the background check.
     */
    public final Set<Activity> activities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    /**
     * Latest started or resumed activity, cleared only when that same activity is destroyed.
     */
    public volatile WeakReference<Activity> currentActivity = new WeakReference<>(null);
    public Application application;
    /**
     * Pending background check or null; the lifecycle callbacks and the main-looper handler read
     * and replace it on the main thread.
     */
    public Runnable hideTask;
    public boolean screenOff;
    public ScreenStateReceiver screenReceiver;

    /**
     * Does nothing for a null context or one without an application context; off the main thread
     * it re-posts itself with the application context, so the registration work runs on the main
     * thread.
     */
    public void register(Context context) {
        Context appContext = context == null ? null : context.getApplicationContext();
        if (appContext == null) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> register(appContext));
            return;
        }
        // The type check comes first, so a non-Application context leaves registered false and a
        // later call can still register.
        if (!(appContext instanceof Application) || !registered.compareAndSet(false, true)) {
            return;
        }
        application = (Application) appContext;
        application.registerActivityLifecycleCallbacks(this);
        screenReceiver = new ScreenStateReceiver(this);
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        try {
            // From API 33 the receiver is registered as not exported, so other apps cannot send to
            // it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(screenReceiver, screenFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                appContext.registerReceiver(screenReceiver, screenFilter);
            }
        } catch (Throwable throwable) {
            // If registration throws, the field is cleared and lifecycle tracking still goes ahead
            // without screen broadcasts.
            screenReceiver = null;
            throwable.getMessage();
        }
        // An activity already showing before register missed its onActivityStarted, so it is added
        // to the set and foreground is reported for it here.
        Activity activeActivity = ActivityUtils.currentActivity();
        if (ActivityUtils.isUsable(activeActivity)) {
            currentActivity = new WeakReference<>(activeActivity);
            activities.add(activeActivity);
            onForegroundChanged(true);
        }
    }

    /**
     * Returns at once; the result of postEvent is dropped.
     */
    public void reportEvent(int eventType, JSONObject extra) {
        DirichletRuntime.getInstance().postToWorker(() -> postEvent(eventType, extra));
    }

    /**
     * Writes fact_code and product_id into the passed object itself, not a copy. Returns
     * response.data when code is positive and data is present, after handing each entry of its
     * events array to Observability; returns null on a non-positive code, missing data or any
     * exception.
     */
    public static JSONObject postEvent(int eventType, JSONObject extra) {
        try {
            JSONObject event = extra == null ? new JSONObject() : extra;
            event.put("fact_code", eventType);
            event.put("product_id", 1);
            RuntimeResponse response = RuntimeBridge.invoke(16, event);
            if (response.code <= 0 || response.data == null) {
                return null;
            }
            JSONArray eventArray = response.data.optJSONArray("events");
            if (eventArray == null || eventArray.length() == 0) {
                return response.data;
            }
            for (int i = 0; i < eventArray.length(); i++) {
                Observability.trackEvent(eventArray.optJSONObject(i));
            }
            return response.data;
        } catch (Throwable throwable) {
            return null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Every created activity reports event 1, and onActivityResumed reports it again, so an
        // activity that is created and then resumed sends it twice.
        reportEvent(1, null);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        if (hideTask != null) {
            mainHandler.removeCallbacks(hideTask);
            hideTask = null;
        }
        reportEvent(1, null);
        onForegroundChanged(true);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Cleared before onForegroundChanged runs, so the foreground event sends screen_off false.
        screenOff = false;
        currentActivity = new WeakReference<>(activity);
        activities.add(activity);
        // Cancelling here is what keeps a stop followed quickly by a start from reporting
        // background.
        if (hideTask != null) {
            mainHandler.removeCallbacks(hideTask);
            hideTask = null;
        }
        onForegroundChanged(true);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        activities.remove(activity);
        // Only the stop that empties the set schedules the check; while any other tracked activity
        // remains, nothing happens.
        if (activities.isEmpty()) {
            scheduleBackgroundCheck();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
        // Clears the reference only if it points at this activity, so destroying an older activity
        // keeps a newer one.
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }

    public void scheduleBackgroundCheck() {
        // Replaces any pending check instead of queueing a second, so only one check is tracked in
        // hideTask.
        if (hideTask != null) {
            mainHandler.removeCallbacks(hideTask);
            hideTask = null;
        }
        hideTask = () -> {
            // The task clears hideTask and rechecks the set when it runs, so background is
            // reported only if the set is still empty after 700 ms.
            hideTask = null;
            if (activities.isEmpty()) {
                onForegroundChanged(false);
            }
        };
        mainHandler.postDelayed(hideTask, BACKGROUND_DELAY_MS);
    }

    public void onForegroundChanged(boolean value) {
        // Acts only on a real change: true needs foreground to go from false to true, false needs
        // it to go from true to false; a second true while already in foreground returns at once.
        boolean previous = !value;
        if (!foreground.compareAndSet(previous, value)) {
            return;
        }
        JSONObject extra = new JSONObject();
        try {
            extra.put("elapsed_realtime_ms", SystemClock.elapsedRealtime());
            extra.put("event_time_ms", System.currentTimeMillis());
            extra.put("screen_off", screenOff);
            // Prefers the tracked activity, else asks ActivityUtils and caches a usable result;
            // with neither, activity_name is unknown.
            Activity activity = currentActivity.get();
            if (!ActivityUtils.isUsable(activity)) {
                activity = ActivityUtils.currentActivity();
                if (ActivityUtils.isUsable(activity)) {
                    currentActivity = new WeakReference<>(activity);
                } else {
                    activity = null;
                }
            }
            extra.put("activity_name", activity == null ? "unknown" : activity.getClass().getName());
            // Empty until register has set application.
            extra.put("package_name", application == null ? "" : application.getPackageName());
        } catch (Throwable throwable) {
            // ignore extra metadata issues
        }
        // Event 2 when entering foreground, 3 when leaving; the metadata is sent with whatever
        // keys were added before any failure.
        reportEvent(value ? 2 : 3, extra);
        // The listener type has no implementation left: a non-null element fails the cast,
        // a null one throws on the call.
        for (Object listener : listeners) {
            if (listener != null) {
                throw new ClassCastException();
            }
            try {
                if (value) {
                    throw null;
                }
                throw null;
            } catch (Throwable throwable) {
                throwable.getMessage();
            }
        }
    }

    /**
     * Null strings become empty and a negative duration becomes 0, so -5 is sent as 0 and every
     * key is present; eventType is passed through unchanged.
     */
    public void reportLandingEvent(int eventType, String requestId, String trackId, String landingUrl, boolean trackLanding, long durationMs) {
        JSONObject extra = new JSONObject();
        try {
            extra.put("request_id", requestId == null ? "" : requestId);
            extra.put("track_id", trackId == null ? "" : trackId);
            extra.put("landing_url", landingUrl == null ? "" : landingUrl);
            extra.put("track_landing", trackLanding);
            extra.put("duration_ms", Math.max(0L, durationMs));
        } catch (Throwable throwable) {
            // ignore payload issue
        }
        reportEvent(eventType, extra);
    }
}
