package com.tapsdk.tapad.internal.ionia;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.LoadListener;
import com.tapsdk.tapad.internal.runtime.SecurityModulePackage;
import com.tapsdk.tapad.internal.runtime.WasmModule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Measures ad exposure: for each shown ad (its track id and request uuid) how long it was on
 * screen and how often it was touched. A session completes once its ad has gone: an ad
 * activity's end enriches, which completes every session off screen that no ImpressionTracker
 * holds; a tracker completes its own when it stops. Each trigger, touch and completed session is
 * handed to the runtime's security module ("ionia"), kept until it loads.
 */
public final class IoniaManager {
    public static final IoniaManager INSTANCE = new IoniaManager();

    /** One ad's exposure. */
    public static final class Exposure {
        public final String trackId;
        public final String requestUuid;
        public long shownMs;
        public long shownSince;
        public int touches;
        /** Shown by an ImpressionTracker, which may resume it: only the tracker's stop completes it. */
        public boolean held;

        Exposure(String trackId, String requestUuid) {
            this.trackId = trackId;
            this.requestUuid = requestUuid;
        }
    }

    public final Object lock = new Object();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final HashMap<String, Exposure> sessions = new HashMap<>();
    /** The last loaded ad's request uuid: once an ad was loaded, an ad activity's end enriches. */
    public String pendingKey = "";
    public final Runnable enrichTask = this::enrich;
    /** The security module's name in the runtime, and the version of the package it comes in. */
    public static final String MODULE_NAME = "ionia";
    public static final long PACKAGE_VERSION = 1L;
    /** The security module once loaded; hand-offs made before wait here in order. */
    public WasmModule module;
    public final ArrayList<Runnable> handOffs = new ArrayList<>();
    /** Set when no module can load in this process: hand-offs are dropped instead of kept. */
    public boolean unavailable;

    private IoniaManager() {
    }

    /**
     * Loads the security module from the runtime's security package, once the runtime accepted
     * the package (securityReady). Runs at start, off the app's thread; nothing waits for it.
     */
    public void start(DirichletRuntime runtime) {
        SecurityModulePackage securityPackage = null;
        try {
            if (runtime.securityReady) securityPackage = DirichletRuntime.extractSecurityPackage(
                    runtime.readAssetBytes(DirichletRuntime.SECURITY_PACKAGE_ASSET), PACKAGE_VERSION);
        } catch (IOException ignored) {
        }
        if (securityPackage == null) {
            giveUp();
            return;
        }
        runtime.loadModuleFromBytes(MODULE_NAME, new LoadListener() {
            @Override
            public void onLoaded(WasmModule loaded) {
                synchronized (lock) {
                    module = loaded;
                    for (Runnable handOff : handOffs) runtime.postToWorker(handOff);
                    handOffs.clear();
                }
            }

            @Override
            public void onFailed(Exception error) {
                giveUp();
            }
        }, securityPackage.wasmCode, DirichletRuntime.SECURITY_PACKAGE_ASSET);
    }

    private void giveUp() {
        synchronized (lock) {
            unavailable = true;
            handOffs.clear();
        }
    }

    /** Calls the security module's export on the runtime's worker, or keeps the call until it loads. */
    private void handOff(String export, Object... args) {
        Runnable call = () -> module.invoke(export, args);
        synchronized (lock) {
            if (module != null) {
                DirichletRuntime.getInstance().postToWorker(call);
            } else if (!unavailable) {
                handOffs.add(call);
            }
        }
    }

    /**
     * A loaded ad's request uuid becomes the pending key; immediate enriches after the delay.
     * The trigger, with its scene (where the ad is placed), goes to the security module.
     */
    public void scheduleTrigger(String requestUuid, String scene, boolean immediate, long delayMs) {
        synchronized (lock) {
            pendingKey = requestUuid == null ? "" : requestUuid;
            handOff("ionia_trigger", pendingKey, scene == null ? "" : scene);
        }
        if (immediate) scheduleEnrich(delayMs);
    }

    public Exposure scheduleShow(String trackId, String requestUuid) {
        synchronized (lock) {
            Exposure exposure = session(trackId, requestUuid);
            if (exposure.shownSince == 0L) exposure.shownSince = SystemClock.uptimeMillis();
            return exposure;
        }
    }

    public void stopShow(String trackId, String requestUuid) {
        synchronized (lock) {
            Exposure exposure = sessions.get(trackId + "\n" + requestUuid);
            if (exposure != null) countShown(exposure);
        }
    }

    /** A touched ad has its session from the first touch on. */
    public void onTouchStart(String trackId, String requestUuid) {
        synchronized (lock) {
            session(trackId, requestUuid);
        }
    }

    /** Each touch that goes down counts once, and goes to the security module with where it fell. */
    public void onTouch(String trackId, String requestUuid, MotionEvent event) {
        if (event == null || event.getActionMasked() != MotionEvent.ACTION_DOWN) return;
        synchronized (lock) {
            session(trackId, requestUuid).touches++;
            handOff("ionia_touch", trackId, requestUuid, (int) event.getRawX(), (int) event.getRawY());
        }
    }

    public void dispatchTouch(String trackId, String requestUuid, MotionEvent event) {
        if (event != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) onTouchStart(trackId, requestUuid);
        onTouch(trackId, requestUuid, event);
    }

    public void scheduleEnrich(long delayMs) {
        handler.removeCallbacks(enrichTask);
        handler.postDelayed(enrichTask, Math.max(0L, delayMs));
    }

    /**
     * Completes the sessions whose ads have gone: those off screen that no tracker holds. A
     * session still on screen is another ad's, which completes at its own end.
     */
    public void enrich() {
        synchronized (lock) {
            for (Iterator<Exposure> it = sessions.values().iterator(); it.hasNext(); ) {
                Exposure exposure = it.next();
                if (exposure.held || exposure.shownSince != 0L) continue;
                handOff("ionia_exposure", exposure.trackId, exposure.requestUuid, (int) exposure.shownMs);
                it.remove();
            }
        }
    }

    /** A stopped tracker's ad has gone: its session, if it was shown, completes now. */
    public void endShow(String trackId, String requestUuid) {
        synchronized (lock) {
            Exposure exposure = sessions.remove(trackId + "\n" + requestUuid);
            if (exposure != null) handOff("ionia_exposure", exposure.trackId, exposure.requestUuid, (int) exposure.shownMs);
        }
    }

    /** Adds the time on screen since the show started, if it is running, and stops it. */
    private static void countShown(Exposure exposure) {
        if (exposure.shownSince == 0L) return;
        exposure.shownMs += SystemClock.uptimeMillis() - exposure.shownSince;
        exposure.shownSince = 0L;
    }

    private Exposure session(String trackId, String requestUuid) {
        String key = trackId + "\n" + requestUuid;
        Exposure exposure = sessions.get(key);
        if (exposure == null) {
            exposure = new Exposure(trackId, requestUuid);
            sessions.put(key, exposure);
        }
        return exposure;
    }
}
