/*
 * Holds the per-surface state that the registry and runtime share. Identity fields are final.
 * surface and destroyed change under lock, so an attach and a removal cannot interleave.
 * fallbackBundle is volatile and is read without the lock.
 */
package com.tapsdk.tapad.internal.runtime;

import com.tapsdk.tapad.internal.runtime.plugin.AdEventListener;
import com.tapsdk.tapad.internal.runtime.plugin.stub.SurfaceStyle;

/**
 * One ad surface the engine created: its module, the ad session it shows (the instance's host
 * object, an AdSessionHandle for ads whose exposure is measured), the export that renders it
 * (entry), its style, the fallback bundle the engine handed over with it, and the view surface
 * attached to it, if any.
 */
public final class ModuleEntry {
    /**
     * Guards surface and destroyed; ModuleRegistry takes it only after leaving its own lock.
     */
    public final Object lock = new Object();
    public final int surfaceId;
    public final int instanceId;
    public final WasmModule module;
    public final Object session;
    public final String entry;
    public final SurfaceStyle style;
    public final AdEventListener listener;
    public VoidCallback surface;
    /**
     * Set once by ModuleRegistry.remove and never cleared, so getAttachable refuses the entry from
     * then on.
     */
    public boolean destroyed;
    public volatile byte[] fallbackBundle;

    public ModuleEntry(int surfaceId, int instanceId, WasmModule module, Object session,
                       String entry, SurfaceStyle style, AdEventListener listener) {
        this.surfaceId = surfaceId;
        this.instanceId = instanceId;
        this.module = module;
        this.session = session;
        this.entry = entry;
        this.style = style;
        this.listener = listener;
    }

    public VoidCallback getSurface() {
        synchronized (lock) {
            return surface;
        }
    }

    public byte[] getFallbackBundle() {
        return fallbackBundle;
    }
}
