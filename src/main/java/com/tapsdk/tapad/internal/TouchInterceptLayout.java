/*
 * A frame layout that reports each touch passing through it to the owner's impression tracker
 * before normal dispatch. Reporting happens only while the tracker is active and has both a track
 * id and a request uuid.
 */
package com.tapsdk.tapad.internal;

import android.app.Activity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.tapsdk.tapad.internal.ionia.ImpressionTracker;

public final class TouchInterceptLayout extends FrameLayout {

    public final FallbackView owner;

    public TouchInterceptLayout(FallbackView owner, Activity activity) {
        super(activity);
        this.owner = owner;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        ImpressionTracker tracker = owner.tracker;
        if (tracker != null) {
            // Touch fields and the idle timer are read and changed while holding the tracker's
            // lock.
            synchronized (tracker) {
                if (tracker.active && event != null
                        && !TextUtils.isEmpty(tracker.trackId)
                        && !TextUtils.isEmpty(tracker.requestUuid)) {
                    // touchStarted makes onTouchStart fire only once per tracker, ahead of the
                    // first onTouch.
                    if (!tracker.touchStarted) {
                        tracker.touchStarted = true;
                        tracker.reporter.onTouchStart(tracker.trackId, tracker.requestUuid);
                    }
                    tracker.reporter.onTouch(tracker.trackId, tracker.requestUuid, event);
                    // Restart the inactivity timer on every touch.
                    if (tracker.handler != null && tracker.idleDelayMs > 0) {
                        tracker.handler.removeCallbacks(tracker.idleRunnable);
                        tracker.handler.postDelayed(tracker.idleRunnable, tracker.idleDelayMs);
                    }
                }
            }
        }
        // Touches always continue to the children, whether or not they were reported.
        return super.dispatchTouchEvent(event);
    }
}
