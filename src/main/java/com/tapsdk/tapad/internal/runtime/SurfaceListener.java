/*
 * SurfaceCallback and TextureReadyCallback both reach it through TextureReadyCallback.notify,
 * which reads it from host.surfaceListener.
 */
package com.tapsdk.tapad.internal.runtime;

import android.view.Surface;

/**
 * Hears a video view's surface come and go (null when it goes), tagged with the view's
 * generation at the time its output view was made.
 */
public interface SurfaceListener {
    void onSurfaceChanged(int generation, Surface surface);
}
