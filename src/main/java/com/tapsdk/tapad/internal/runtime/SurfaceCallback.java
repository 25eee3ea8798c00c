/*
 * As a SurfaceHolder.Callback, it forwards surface creation and destruction through
 * TextureReadyCallback.notify, the same route the TextureView output uses.
 */
package com.tapsdk.tapad.internal.runtime;

import android.view.SurfaceHolder;

/** Passes a VideoSurfaceView's surface to its host's listener, tagged with its generation. */
public final class SurfaceCallback implements SurfaceHolder.Callback {
    public final VideoHostView host;
    public final int generation;

    public SurfaceCallback(VideoHostView host, int generation) {
        this.host = host;
        this.generation = generation;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        TextureReadyCallback.notify(host, generation, holder.getSurface());
    }

    /**
     * Size changes are not forwarded; the listener only hears a surface appear or go.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Null tells the listener that this generation's surface is gone.
        TextureReadyCallback.notify(host, generation, null);
    }
}
