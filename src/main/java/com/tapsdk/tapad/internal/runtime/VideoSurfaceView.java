/*
 * Adds only two public size fields to SurfaceView; unlike VideoTextureView, it does not fit its
 * measured size to them.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;
import android.view.SurfaceView;

/** A video output as a SurfaceView; videoWidth/videoHeight are the buffer size last fixed. */
public final class VideoSurfaceView extends SurfaceView {
    public int videoWidth;
    public int videoHeight;

    public VideoSurfaceView(Context context) {
        super(context);
    }
}
