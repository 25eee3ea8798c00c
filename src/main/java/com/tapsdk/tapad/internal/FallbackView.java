/*
 * Builds the dialog once in the constructor. show starts a lock of CLOSE_LOCK_MS, during which
 * showProgress relabels a countdown each second until timeoutRunnable enables the close control.
 * Every timer runs on a main-looper Handler. close acts only on its first call: it cancels both
 * timers, stops the tracker, dismisses the dialog and tells the callback.
 */
package com.tapsdk.tapad.internal;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.ionia.ImpressionTracker;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The interstitial's own fallback ad, shown over the app's activity when the core cannot show
 * one: a full-screen dialog with a placeholder image and a close control, which stays locked for
 * a short count so the ad is seen before it can go.
 */
public final class FallbackView {
    public static final long CLOSE_LOCK_MS = 3000L;

    public final FallbackCallback callback;
    public final ImpressionTracker tracker;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final AtomicBoolean dismissed = new AtomicBoolean(false);
    public final FullscreenDialog dialog;
    public final TextView closeView;
    public final Runnable progressRunnable = this::showProgress;
    public final Runnable timeoutRunnable = this::unlockClose;
    public volatile boolean active;
    /**
     * An uptime value, so changes to the wall clock do not shift the countdown.
     */
    public long unlockAt;

    public FallbackView(Activity activity, FallbackCallback callback, ImpressionTracker tracker) {
        this.callback = callback;
        this.tracker = tracker;
        dialog = new FullscreenDialog(this, activity);
        // With cancelable off, the dialog's standard back-key cancel does not dismiss the ad.
        dialog.setCancelable(false);
        TouchInterceptLayout root = new TouchInterceptLayout(this, activity);
        root.setBackgroundColor(Color.BLACK);
        ImageView image = new ImageView(activity);
        image.setImageResource(R.drawable.tapad_interstitial_extreme_fallback);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(image, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        closeView = new TextView(activity);
        closeView.setTextColor(Color.WHITE);
        closeView.setBackgroundColor(Color.DKGRAY);
        closeView.setPadding(24, 12, 24, 12);
        // The control stays disabled until unlockClose runs, so clicks during the lock do nothing.
        closeView.setEnabled(false);
        closeView.setOnClickListener(v -> close());
        root.addView(closeView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END));
        dialog.setContentView(root);
    }

    public void show() {
        dialog.show();
        active = true;
        unlockAt = SystemClock.uptimeMillis() + CLOSE_LOCK_MS;
        showProgress();
        // The unlock is scheduled on its own because showProgress stops posting once no time is
        // left.
        handler.postDelayed(timeoutRunnable, CLOSE_LOCK_MS);
        callback.onShow();
    }

    /** Counts the locked close control down by the second. */
    public void showProgress() {
        long left = unlockAt - SystemClock.uptimeMillis();
        if (dismissed.get() || left <= 0) return;
        // The count rounds up. With 2500 ms left, (2500 + 999) / 1000 = 3, then 2, then 1, so the
        // label never reads 0 while the control is still locked.
        closeView.setText(closeView.getContext().getString(R.string.tapad_close_in, (int) ((left + 999) / 1000)));
        // The wait is capped at the time left, so with 500 ms left the last tick lands on the
        // unlock moment.
        handler.postDelayed(progressRunnable, Math.min(1000L, left));
    }

    public void unlockClose() {
        if (dismissed.get()) return;
        // Removes any pending tick so the countdown text cannot overwrite the close label.
        handler.removeCallbacks(progressRunnable);
        closeView.setText(R.string.tapad_close);
        closeView.setEnabled(true);
    }

    public void close() {
        active = false;
        // compareAndSet lets only the first close go on, so racing callers notify the callback
        // once.
        if (!dismissed.compareAndSet(false, true)) return;
        handler.removeCallbacks(timeoutRunnable);
        handler.removeCallbacks(progressRunnable);
        if (tracker != null) tracker.stop();
        if (dialog.isShowing()) dialog.dismiss();
        callback.onClose();
    }
}
