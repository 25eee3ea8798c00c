package com.tapsdk.tapad.internal.ionia;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Measures ad exposure: for each shown ad (its track id and request uuid) how long it was on
 * screen and how often it was touched. A loaded ad's request uuid waits as the pending key; when
 * its show ends the key is enriched, its sessions moving to completed for the security module.
 */
public final class IoniaManager {
    public static final IoniaManager INSTANCE = new IoniaManager();

    /** One ad's exposure. */
    public static final class Exposure {
        public final String trackId;
        public final String requestUuid;
        public long shownMs;
        public long shownSince;
        public long firstTouchAt;
        public int touches;

        Exposure(String trackId, String requestUuid) {
            this.trackId = trackId;
            this.requestUuid = requestUuid;
        }
    }

    public final Object lock = new Object();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final HashMap<String, Exposure> sessions = new HashMap<>();
    public final ArrayList<Exposure> completed = new ArrayList<>();
    public String pendingKey = "";
    public final Runnable enrichTask = this::enrich;

    private IoniaManager() {
    }

    /**
     * A loaded ad's request uuid becomes the pending key; immediate enriches it after the delay.
     * The scene (where the ad is placed) is for the hand-off to the security module; no caller
     * names one yet.
     */
    public void scheduleTrigger(String requestUuid, String scene, boolean immediate, long delayMs) {
        synchronized (lock) {
            pendingKey = requestUuid == null ? "" : requestUuid;
        }
        if (immediate) scheduleEnrich(delayMs);
    }

    public void scheduleShow(String trackId, String requestUuid) {
        synchronized (lock) {
            Exposure exposure = session(trackId, requestUuid);
            if (exposure.shownSince == 0L) exposure.shownSince = SystemClock.uptimeMillis();
        }
    }

    public void stopShow(String trackId, String requestUuid) {
        synchronized (lock) {
            Exposure exposure = sessions.get(trackId + "\n" + requestUuid);
            if (exposure != null) countShown(exposure);
        }
    }

    public void onTouchStart(String trackId, String requestUuid) {
        synchronized (lock) {
            Exposure exposure = session(trackId, requestUuid);
            if (exposure.firstTouchAt == 0L) exposure.firstTouchAt = SystemClock.uptimeMillis();
        }
    }

    /** Each touch that goes down counts once. */
    public void onTouch(String trackId, String requestUuid, MotionEvent event) {
        if (event == null || event.getActionMasked() != MotionEvent.ACTION_DOWN) return;
        synchronized (lock) {
            session(trackId, requestUuid).touches++;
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

    /** Completes the pending key's sessions; a session still on screen is counted up to now. */
    public void enrich() {
        synchronized (lock) {
            if (pendingKey.isEmpty()) return;
            for (Iterator<Exposure> it = sessions.values().iterator(); it.hasNext(); ) {
                Exposure exposure = it.next();
                if (!exposure.requestUuid.equals(pendingKey)) continue;
                countShown(exposure);
                completed.add(exposure);
                it.remove();
            }
            pendingKey = "";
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
