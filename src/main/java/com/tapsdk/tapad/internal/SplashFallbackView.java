package com.tapsdk.tapad.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.runtime.image.ImageCacheTrimmer;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The splash's own image ad, shown in the app's container when the core cannot show the splash:
 * the loaded ad's image, fetched off the main thread, with the seconds it has left. Its time over
 * ends the ad; an image that does not come in time ends it on the timeout.
 */
public final class SplashFallbackView {
    /** How long the image shows, and how long it may take to come. */
    public static final int SHOW_SECONDS = 5;
    public static final long TIMEOUT_MS = 3000L;

    public final FrameLayout container;
    public final SplashFallbackListener listener;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Set once by the controller's destroy, which frees the image and the views. */
    public final AtomicBoolean released = new AtomicBoolean(false);
    public final ImageView imageView;
    public final TextView countdownView;
    public final Runnable countdownRunnable = this::countDown;
    public final Runnable timeoutRunnable = this::timeOver;
    public volatile Bitmap imageHandle;
    public int secondsLeft = SHOW_SECONDS;

    public SplashFallbackView(FrameLayout container, String imageUrl, SplashFallbackListener listener) {
        this.container = container;
        this.listener = listener;
        Context context = container.getContext();
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        container.addView(imageView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        countdownView = new TextView(context);
        countdownView.setTextColor(Color.WHITE);
        countdownView.setBackgroundColor(Color.DKGRAY);
        countdownView.setPadding(24, 12, 24, 12);
        countdownView.setVisibility(View.GONE);
        container.addView(countdownView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END));
        handler.postDelayed(timeoutRunnable, TIMEOUT_MS);
        fetch(imageUrl);
    }

    /** On OkHttp's own thread; a URL it cannot take, or a failed answer, leaves it to the timeout. */
    public void fetch(String url) {
        Request request;
        try {
            if (TextUtils.isEmpty(url)) return;
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            return;
        }
        OkHttpClient client = new OkHttpClient.Builder().callTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    Bitmap bitmap = response.isSuccessful() && body != null
                            ? BitmapFactory.decodeStream(body.byteStream()) : null;
                    if (bitmap != null) handler.post(() -> show(bitmap));
                }
            }
        });
    }

    public void show(Bitmap bitmap) {
        // An image that comes after the ad ended is freed at once.
        if (released.get()) {
            ImageCacheTrimmer.release(bitmap);
            return;
        }
        handler.removeCallbacks(timeoutRunnable);
        imageHandle = bitmap;
        imageView.setImageBitmap(bitmap);
        countdownView.setVisibility(View.VISIBLE);
        listener.onShow();
        countDown();
    }

    /** Shows the seconds left, by the second, and ends the ad at none. */
    public void countDown() {
        if (released.get()) return;
        if (secondsLeft <= 0) {
            timeOver();
            return;
        }
        countdownView.setText(countdownView.getContext().getString(R.string.tapad_splash_time_left, secondsLeft));
        secondsLeft--;
        handler.postDelayed(countdownRunnable, 1000L);
    }

    public void timeOver() {
        if (!released.get()) listener.onTimeOver();
    }
}
