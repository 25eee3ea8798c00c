/*
 * Holds one ad surface's container, the views kept for it by view id, and its instance and surface
 * ids. As the runtime's VoidCallback it marks the container for redraw when invoked. release takes
 * out only the views in the map and empties it, leaving the container's other children alone.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.VoidCallback;

/**
 * The view surface attached to an ad surface: the container the engine's views for it go into,
 * kept by view id. Released when the surface is detached.
 */
public final class PluginHost implements VoidCallback {
    public final Context context;
    public final FrameLayout container;
    public final DirichletRuntime runtime;
    public final int instanceId;
    public final int surfaceId;
    /**
     * A SparseArray keyed by view id, walked by index in release.
     */
    public final SparseArray<View> views = new SparseArray<>();

    public PluginHost(Context context, FrameLayout container, DirichletRuntime runtime,
                      int instanceId, int surfaceId) {
        this.context = context;
        this.container = container;
        this.runtime = runtime;
        this.instanceId = instanceId;
        this.surfaceId = surfaceId;
    }

    /** The engine's redraw request for the surface. */
    @Override
    public void invoke() {
        // Only marks the container for redraw; its children are left as they are.
        container.invalidate();
    }

    /** Takes the surface's views out of the container. */
    public void release() {
        for (int i = 0; i < views.size(); i++) {
            container.removeView(views.valueAt(i));
        }
        views.clear();
    }
}
