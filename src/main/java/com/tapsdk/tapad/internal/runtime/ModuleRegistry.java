package com.tapsdk.tapad.internal.runtime;

import java.util.HashMap;

/**
 * The ad surfaces the engine has created, by surface id. All maps are guarded by lock.
 */
public final class ModuleRegistry {
    public final Object lock = new Object();
    public final HashMap<Integer, ModuleEntry> entries = new HashMap<>();

    public ModuleEntry get(int surfaceId) {
        synchronized (lock) {
            return entries.get(surfaceId);
        }
    }

    /** A surface can take a view only while its entry exists and is not destroyed. */
    public ModuleEntry getAttachable(int surfaceId) {
        ModuleEntry entry = get(surfaceId);
        if (entry == null) {
            return null;
        }
        synchronized (entry.lock) {
            return entry.destroyed ? null : entry;
        }
    }

    /**
     * Removes the entry and marks it destroyed, so a late attach keeps it released. Returns the
     * removed entry, or null when there was none. With keepSurface unset the attached view is
     * dropped too.
     */
    public ModuleEntry remove(int surfaceId, boolean keepSurface) {
        ModuleEntry entry;
        synchronized (lock) {
            entry = entries.remove(surfaceId);
        }
        if (entry != null) {
            synchronized (entry.lock) {
                entry.destroyed = true;
                if (!keepSurface) {
                    entry.surface = null;
                }
            }
        }
        return entry;
    }
}
