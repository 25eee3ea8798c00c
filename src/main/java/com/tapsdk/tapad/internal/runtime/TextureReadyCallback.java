/*
 * This class and SurfaceCallback both send surface events through the static notify, so the
 * listener gets the same call for either kind of video view.
 */
package com.tapsdk.tapad.internal.runtime;

import android.view.Surface;

/** Passes a VideoTextureView's surface to its host's listener, tagged with its generation. */
public final class TextureReadyCallback {
    public final VideoHostView host;
    public final int generation;

    public TextureReadyCallback(VideoHostView host, int generation) {
        this.host = host;
        this.generation = generation;
    }

    public void onSurfaceReady(Surface surface) {
        notify(host, generation, surface);
    }

    static void notify(VideoHostView host, int generation, Surface surface) {
        // Read once into a local; with no listener set, the event is simply dropped.
        SurfaceListener listener = host.surfaceListener;
        if (listener != null) listener.onSurfaceChanged(generation, surface);
    }
}
