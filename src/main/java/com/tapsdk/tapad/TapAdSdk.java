/*
 * The first init installs the config, the application context, the diagnostics switch, the consent
 * controller, the media id setting and observability, all under the class lock. Every init then
 * queues one executor task: it loads the bundles and runs a RuntimeTask whose result goes to the
 * callback, and starts the security module. Start, success and failure each emit a diagnostics
 * event, with a duration measured from this call. createAdNative and setMediaPreConversionHook
 * need no prior init.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.os.SystemClock;

import com.tapsdk.tapad.exceptions.AdException;
import com.tapsdk.tapad.internal.AppContextHolder;
import com.tapsdk.tapad.internal.ErrorCodes;
import com.tapsdk.tapad.internal.ModuleCallback;
import com.tapsdk.tapad.internal.RuntimeTask;
import com.tapsdk.tapad.internal.ionia.IoniaManager;
import com.tapsdk.tapad.internal.observability.Observability;
import com.tapsdk.tapad.internal.observability.SdkDiagnostics;
import com.tapsdk.tapad.internal.platform.ForegroundMonitor;
import com.tapsdk.tapad.internal.runtime.BundleRuntimeManager;
import com.tapsdk.tapad.internal.runtime.ConsentManager;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.RuntimeSettings;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.storage.TapCachePrefs;
import com.tapsdk.tapad.internal.utils.TaskExecutor;

/**
 * The SDK's start: an app calls init once with its context and config. The runtime boots off the
 * caller's thread and loads the core module.
 */
public final class TapAdSdk {
    /**
     * Null until the first init; the null check in init depends on it, so it is never set back to
     * null here.
     */
    public static volatile TapAdConfig config;

    private TapAdSdk() {
    }

    public static void init(Context context, TapAdConfig config) {
        init(context, config, null);
    }

    /**
     * The callback, when given, hears whether the core module is ready. A second init keeps the
     * first config and reuses what is loaded.
     */
    public static void init(Context context, TapAdConfig config, Callback callback) {
        // Falls back to the given context when it has no application context.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Under the lock, only one of two concurrent first inits installs its config.
        synchronized (TapAdSdk.class) {
            // A later config is ignored as a whole, including its debug switch and its controller.
            if (TapAdSdk.config == null) {
                TapAdSdk.config = config;
                AppContextHolder.appContext = app;
                TapCachePrefs.appContext = app;
                SdkDiagnostics.setEnabled(config.mIsDebug);
                ConsentManager.controller = config.mCustomController;
                // The media id travels to the core with the other publisher settings.
                RuntimeSettings.updateSetting("media_id", String.valueOf(config.mMediaId));
                Observability.start(app, config);
            }
        }
        // elapsedRealtime measures durations, unaffected by changes to the wall clock.
        long startedAt = SystemClock.elapsedRealtime();
        // INIT_START is emitted on every init call, repeats included.
        SdkDiagnostics.emit(SdkDiagnostics.Event.INIT_START, 0L, 0, 0L, 0L, 0);
        boolean queued = TaskExecutor.execute(() -> {
            if (!BundleRuntimeManager.getInstance().loadBundles(app)) {
                // The bundle failure and the module failure each report DEFAULT, with different
                // messages.
                fail(callback, "shared Core unavailable", startedAt);
                return;
            }
            DirichletRuntime.getInstance().runGuarded(new RuntimeTask(new ModuleCallback() {
                @Override
                public void onModuleReady(WasmModule module) {
                    SdkDiagnostics.emit(SdkDiagnostics.Event.INIT_SUCCESS, 0L, 0,
                            SystemClock.elapsedRealtime() - startedAt, 0L, 0);
                    // Only now can the core take facts; the monitor reports the activity on
                    // screen once, and a repeat register does nothing.
                    ForegroundMonitor.INSTANCE.register(app);
                    // Success reaches the callback only after the foreground monitor is
                    // registered.
                    if (callback != null) callback.onSuccess();
                }

                @Override
                public void onModuleError(Exception e) {
                    fail(callback, "shared Core module unavailable", startedAt);
                }
            }));
            // The security module loads beside the core; the ad flows never wait for it.
            IoniaManager.INSTANCE.start(DirichletRuntime.getInstance());
        });
        if (!queued) {
            // A refused task reports failure on the caller's thread.
            fail(callback, "SDK executor is saturated", startedAt);
        }
    }

    /** The handle an app loads ads with. */
    public static TapAdNative createAdNative(Context context) {
        // A new handle on each call, holding only the given context.
        return new TapAdNative(context);
    }

    /**
     * The app's hook for an ad's navigation: a click on an ad with a deeplink asks it first, and
     * what it handles the SDK leaves alone.
     */
    public static void setMediaPreConversionHook(MediaPreConversionHook hook) {
        // Stored on the runtime singleton; a later call replaces the earlier hook.
        DirichletRuntime.getInstance().conversionHook = hook;
    }

    private static void fail(Callback callback, String message, long startedAt) {
        // Emits INIT_FAILURE with the time since start and the DEFAULT code.
        SdkDiagnostics.emit(SdkDiagnostics.Event.INIT_FAILURE, 0L, 0,
                SystemClock.elapsedRealtime() - startedAt, 0L, ErrorCodes.DEFAULT);
        // A null callback, as the two-argument init passes, skips the report.
        if (callback != null) callback.onError(new AdException(ErrorCodes.DEFAULT, message));
    }
}
