/*
 * Puts the SDK's static state back to what a new process would have, so each Robolectric test
 * starts without a config, runtime or engine left over from the test before it. Tests call
 * freshProcess first in their setup, before any TapAdSdk.init. It clears the top-level singletons
 * and the engine. It then calls resetServices, which unhooks the foreground monitor from the
 * application and empties observability, consent, the preloader, the cache prefs and the ionia
 * manager. await lets work that background threads post to the main looper run while a test waits
 * for its outcome.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tapsdk.tapad.internal.AppContextHolder;
import com.tapsdk.tapad.internal.FileShareHelper;
import com.tapsdk.tapad.internal.ionia.IoniaManager;
import com.tapsdk.tapad.internal.observability.Observability;
import com.tapsdk.tapad.internal.observability.SdkDiagnostics;
import com.tapsdk.tapad.internal.observability.UncaughtHooks;
import com.tapsdk.tapad.internal.platform.ForegroundMonitor;
import com.tapsdk.tapad.internal.runtime.BundleRuntimeManager;
import com.tapsdk.tapad.internal.runtime.CollectionConfig;
import com.tapsdk.tapad.internal.runtime.ConsentManager;
import com.tapsdk.tapad.internal.runtime.ConsentState;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.bundle.BundlePreloader;
import com.tapsdk.tapad.internal.storage.TapCachePrefs;
import com.tapsdk.tapad.stubs.EngineStandIn;
import com.tapsdk.tapad.stubs.ShadowRustTelemetryBridge;

import java.lang.ref.WeakReference;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** What a fresh process would be: no SDK start, no runtime, an empty engine. */
public final class RuntimeTestSupport {

    private RuntimeTestSupport() {
    }

    /**
     * Nulls config and the runtime singletons before the engine and services are reset, so the
     * next TapAdSdk.init builds every one of them again instead of reusing a previous test's.
     */
    public static void freshProcess() {
        TapAdSdk.config = null;
        AppContextHolder.appContext = null;
        DirichletRuntime.instance = null;
        BundleRuntimeManager.instance = null;
        FileShareHelper.instance = null;
        EngineStandIn.reset();
        resetServices();
    }

    /** The services the start joins keep this per process. */
    static void resetServices() {
        // Every field the monitor gathered during a start is put back below, so a later start
        // registers it again from scratch.
        ForegroundMonitor monitor = ForegroundMonitor.INSTANCE;
        // A restart within a test keeps its application; an earlier test's application is gone.
        if (monitor.application == RuntimeEnvironment.getApplication()) {
            monitor.application.unregisterActivityLifecycleCallbacks(monitor);
            if (monitor.screenReceiver != null) monitor.application.unregisterReceiver(monitor.screenReceiver);
        }
        // A hide task still queued on the main handler would otherwise run during the next test
        // and change its foreground state.
        if (monitor.hideTask != null) monitor.mainHandler.removeCallbacks(monitor.hideTask);
        monitor.hideTask = null;
        monitor.application = null;
        monitor.screenReceiver = null;
        monitor.screenOff = false;
        monitor.activities.clear();
        monitor.currentActivity = new WeakReference<>(null);
        monitor.foreground.set(false);
        monitor.registered.set(false);
        // The old session's executor is stopped before the session is dropped, so its queued work
        // cannot run into a later test.
        if (Observability.session != null) Observability.session.core.executor.shutdownNow();
        Observability.session = null;
        UncaughtHooks.installed = false;
        ShadowRustTelemetryBridge.reset();
        ConsentManager.controller = null;
        // Consent goes back to a new ConsentState built from false and CollectionConfig.DEFAULT,
        // not to null, so code reading the state still finds a value.
        ConsentManager.state.set(new ConsentState(false, CollectionConfig.DEFAULT));
        BundlePreloader.instance = null;
        SdkDiagnostics.setEnabled(false);
        TapCachePrefs.appContext = null;
        TapCachePrefs.instances.clear();
        IoniaManager.INSTANCE.module = null;
        IoniaManager.INSTANCE.unavailable = false;
        IoniaManager.INSTANCE.handOffs.clear();
        IoniaManager.INSTANCE.sessions.clear();
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void await(String what, BooleanSupplier condition) {
        // The deadline is ten seconds of wall time from the first check. A condition that holds
        // only after three idles returns after about 30 ms.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // The assertion sits inside the loop, so a condition that never holds fails with a
            // message naming what was awaited.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            // Runs everything already posted to the main looper, including results that worker
            // threads handed to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // On interrupt the flag is restored and await returns without the condition having
                // been checked again, so the caller's next assertion decides.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
