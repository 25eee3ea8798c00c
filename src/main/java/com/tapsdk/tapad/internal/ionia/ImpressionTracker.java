package com.tapsdk.tapad.internal.ionia;

import android.os.Handler;
import android.os.Looper;

/**
 * The exposure of one ad shown outside the ad activity (a fallback view, a splash): it counts
 * while resumed, and its view reports touches to the reporter. With an idle delay, a stretch
 * without touches pauses it until it is resumed. Stopped for good once the ad goes, which
 * completes the exposure.
 */
public final class ImpressionTracker {
    public final long idleDelayMs;
    public final String trackId;
    public final String requestUuid;
    public final IoniaManager reporter = IoniaManager.INSTANCE;
    public final Handler handler;
    public final Runnable idleRunnable = this::pause;
    public boolean active;
    public boolean touchStarted;
    public boolean stopped;

    public ImpressionTracker(long idleDelayMs, String trackId, String requestUuid) {
        this.idleDelayMs = idleDelayMs;
        this.trackId = trackId == null ? "" : trackId;
        this.requestUuid = requestUuid == null ? "" : requestUuid;
        this.handler = idleDelayMs > 0 ? new Handler(Looper.getMainLooper()) : null;
    }

    public synchronized void resume() {
        if (stopped || active) return;
        active = true;
        reporter.scheduleShow(trackId, requestUuid).held = true;
        if (handler != null) handler.postDelayed(idleRunnable, idleDelayMs);
    }

    public synchronized void pause() {
        if (!active) return;
        active = false;
        reporter.stopShow(trackId, requestUuid);
        if (handler != null) handler.removeCallbacks(idleRunnable);
    }

    public synchronized void stop() {
        pause();
        stopped = true;
        reporter.endShow(trackId, requestUuid);
    }
}
