package com.tapsdk.tapad.internal.runtime;

import androidx.annotation.Nullable;

/**
 * A surface id paired with a nullable surface. Both are immutable.
 */
public final class SurfaceHandle {
    public final int surfaceId;
    @Nullable
    public final VoidCallback surface;

    public SurfaceHandle(int surfaceId, @Nullable VoidCallback surface) {
        this.surfaceId = surfaceId;
        this.surface = surface;
    }
}
