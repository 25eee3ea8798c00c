/*
 * Tracks live surfaces in three maps that share one lock: entries by surface id, surface-id lists
 * per instance, and registered hosts per surface. remove and register keep the maps in step. A
 * host can be registered only for an existing entry, and removing an entry drops its host list and
 * its id from the instance's list. Event delivery and release work on copies of the host list, so
 * host callbacks run outside the lock and may register, unregister or release in turn.
 */
package com.tapsdk.tapad.internal.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The ad surfaces the engine has created, by surface id, the surfaces of each instance (plugin
 * id), and the hosts showing each surface. All maps are guarded by lock.
 */
public final class ModuleRegistry {
    public final Object lock = new Object();
    public final HashMap<Integer, ModuleEntry> entries = new HashMap<>();
    /** Plugin (instance) id to the ids of the surfaces created for it. */
    public final HashMap<Integer, Object> pluginSurfaces = new HashMap<>();
    public final HashMap<Integer, List<HostCallback>> callbacks = new HashMap<>();
    public int nextId = 1;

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
            if (entry != null) {
                Object surfaces = pluginSurfaces.get(entry.instanceId);
                if (surfaces instanceof List) {
                    ((List<?>) surfaces).remove(Integer.valueOf(surfaceId));
                    // An instance with no surfaces left loses its key, so getChildren then finds
                    // nothing for it.
                    if (((List<?>) surfaces).isEmpty()) pluginSurfaces.remove(entry.instanceId);
                }
                callbacks.remove(surfaceId);
            }
        }
        if (entry != null) {
            // Done after leaving the registry lock, so the registry lock and the entry lock are
            // never held together here.
            synchronized (entry.lock) {
                entry.destroyed = true;
                if (!keepSurface) {
                    entry.surface = null;
                }
            }
        }
        return entry;
    }

    /** The entries of the surfaces created for the plugin (instance) id. */
    public ArrayList<ModuleEntry> getChildren(int pluginId) {
        ArrayList<ModuleEntry> children = new ArrayList<>();
        synchronized (lock) {
            Object surfaces = pluginSurfaces.get(pluginId);
            if (surfaces instanceof List) {
                for (Object surfaceId : (List<?>) surfaces) {
                    // A listed id with no entry is skipped rather than adding null.
                    ModuleEntry child = entries.get(surfaceId);
                    if (child != null) children.add(child);
                }
            }
        }
        return children;
    }

    /** Adds a host of the surface; a surface without an entry takes none. */
    public void register(int surfaceId, HostCallback host) {
        synchronized (lock) {
            // Stops a host list from reappearing for a surface that remove has already cleared,
            // since nothing would drop it again.
            if (!entries.containsKey(surfaceId)) return;
            List<HostCallback> hosts = callbacks.get(surfaceId);
            if (hosts == null) {
                hosts = new ArrayList<>();
                callbacks.put(surfaceId, hosts);
            }
            // Duplicate registrations are ignored, so each host hears an event once.
            if (!hosts.contains(host)) hosts.add(host);
        }
    }

    public void unregister(int surfaceId, HostCallback host) {
        synchronized (lock) {
            List<HostCallback> hosts = callbacks.get(surfaceId);
            if (hosts != null) hosts.remove(host);
        }
    }

    public List<HostCallback> hostsOf(int surfaceId) {
        synchronized (lock) {
            List<HostCallback> hosts = callbacks.get(surfaceId);
            // Returns a copy, so callers iterate without the lock while host callbacks change the
            // registry.
            return hosts == null ? new ArrayList<>() : new ArrayList<>(hosts);
        }
    }

    /**
     * Sends a surface event to the ad that owns the surface and to the hosts showing it (a host
     * already closing is left out). False when the surface has no entry, so nothing heard it.
     */
    public boolean sendEvent(int surfaceId, String eventType, String payload) {
        ModuleEntry entry = get(surfaceId);
        if (entry == null) return false;
        // The listener hears the event before any host does, and hears it even when no host is
        // registered.
        if (entry.listener != null) entry.listener.onEvent(eventType, payload);
        for (HostCallback host : hostsOf(surfaceId)) {
            if (!host.isClosing()) host.onRuntimeEvent(eventType, payload);
        }
        return true;
    }

    /** Asks the surface's hosts to close, then releases the surface in the runtime. */
    public static void release(ModuleEntry child) {
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        // The host copy is taken before releaseSurface runs. Every host is asked, whether or not
        // it is already closing, and closeIfInactive decides what to do.
        for (HostCallback host : runtime.surfaceRegistry.hostsOf(child.surfaceId)) {
            host.closeIfInactive();
        }
        runtime.releaseSurface(child.surfaceId);
    }
}
