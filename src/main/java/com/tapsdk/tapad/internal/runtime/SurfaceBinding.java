package com.tapsdk.tapad.internal.runtime;

import androidx.annotation.Nullable;

/**
 * Pairs a surface id with its surface.
 */
public final class SurfaceBinding {
    public final int surfaceId;
    @Nullable public final VoidCallback surface;

    /**
     * Stores the surface reference as given. Null means no surface.
     */
    public SurfaceBinding(int surfaceId, @Nullable VoidCallback surface) {
        this.surfaceId = surfaceId;
        this.surface = surface;
    }
}
