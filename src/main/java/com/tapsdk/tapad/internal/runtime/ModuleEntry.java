package com.tapsdk.tapad.internal.runtime;

import com.tapsdk.tapad.internal.runtime.plugin.AdEventListener;
import com.tapsdk.tapad.internal.runtime.plugin.stub.SurfaceStyle;

/**
 * One ad surface the engine created: its module, the entry export that renders it, its style, and
 * the view surface attached to it, if any.
 */
public final class ModuleEntry {
    public final Object lock = new Object();
    public final int surfaceId;
    public final int instanceId;
    public final WasmModule module;
    public final Object config;
    public final String entry;
    public final SurfaceStyle style;
    public final AdEventListener listener;
    public VoidCallback surface;
    public boolean destroyed;

    public ModuleEntry(int surfaceId, int instanceId, WasmModule module, Object config,
                       String entry, SurfaceStyle style, AdEventListener listener) {
        this.surfaceId = surfaceId;
        this.instanceId = instanceId;
        this.module = module;
        this.config = config;
        this.entry = entry;
        this.style = style;
        this.listener = listener;
    }

    public VoidCallback getSurface() {
        synchronized (lock) {
            return surface;
        }
    }
}
