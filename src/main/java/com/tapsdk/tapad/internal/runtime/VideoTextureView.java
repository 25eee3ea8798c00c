/*
 * Acts as its own SurfaceTextureListener. When the texture becomes available it creates a Surface
 * and hands it to readyCallback; when the texture is destroyed it sends null and releases the
 * Surface; every frame update sets frameVisible. setVideoSize stores the size and asks for a new
 * layout, so onMeasure can shrink the view to the video's aspect ratio.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

/**
 * A video output as a TextureView: its Surface is made when the texture is available and handed
 * to the ready callback, and the view keeps the video's aspect ratio inside the space it gets.
 */
public final class VideoTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    public Surface surface;
    /** Set once a frame has reached the texture; VideoHostView clears it when it hides the view. */
    public boolean frameVisible;
    public TextureReadyCallback readyCallback;
    public int videoWidth;
    public int videoHeight;

    public VideoTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public void setSurfaceReadyCallback(TextureReadyCallback callback) {
        readyCallback = callback;
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        // Runs onMeasure again so the new aspect ratio takes effect.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Until both sizes are known, the size from super.onMeasure stands.
        if (videoWidth <= 0 || videoHeight <= 0 || width <= 0 || height <= 0) return;
        // The side that would overflow shrinks, so the whole frame shows.
        if ((long) videoWidth * height > (long) width * videoHeight) {
            // Reached when the video is relatively wider than the space. The products are taken as
            // long so they cannot overflow an int. For example, a 1920x1080 video in a 1000x1000
            // space gives 1920000 > 1080000, so the width stays 1000 and the height becomes
            // 1000*1080/1920 = 562.
            setMeasuredDimension(width, (int) ((long) width * videoHeight / videoWidth));
        } else {
            setMeasuredDimension((int) ((long) height * videoWidth / videoHeight), height);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        if (readyCallback != null) readyCallback.onSurfaceReady(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // The listener hears null before the Surface is released, so it can stop using it first.
        if (readyCallback != null) readyCallback.onSurfaceReady(null);
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        frameVisible = true;
    }
}
