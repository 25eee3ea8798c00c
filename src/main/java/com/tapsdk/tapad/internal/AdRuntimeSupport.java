/*
 * Pushes the publisher settings into each core module before any ad instance is created from it,
 * and records in a process-wide singleton set the modules that took them. Loaders such as
 * RewardVideoAdImpl call initializePublisher on the runtime worker and fail the load when it
 * returns false.
 */
package com.tapsdk.tapad.internal;

import android.content.Context;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.RuntimeSettings;
import com.tapsdk.tapad.internal.runtime.WasmModule;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Makes sure a core module has the publisher's settings before an instance of it is used.
 */
public final class AdRuntimeSupport {
    public static final AdRuntimeSupport INSTANCE = new AdRuntimeSupport();

    /** Modules that already got the settings; weak, so an unloaded module is forgotten. */
    public final Set<WasmModule> initializedModules = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Hands the module the current settings (the media id and every RuntimeSettings value) once.
     * False when there is no media id yet, the module can't take settings, or the call fails.
     */
    public synchronized boolean initializePublisher(Context context, DirichletRuntime runtime, WasmModule module) {
        // A module that is already set up answers true at once, so repeated loads do not resend
        // settings; the method is synchronized, so two loads on one module cannot both send them.
        if (initializedModules.contains(module)) {
            return true;
        }
        JSONObject settings = RuntimeSettings.getSettingsJson();
        if (settings.optString("media_id").isEmpty()
                || !module.hasExport("adn_publisher_settings_replace_v1")) {
            return false;
        }
        try {
            module.invoke("adn_publisher_settings_replace_v1", settings.toString());
        } catch (Throwable e) {
            return false;
        }
        // Recorded only after a successful invoke, so a skipped or failed attempt is tried again
        // on the next load.
        initializedModules.add(module);
        return true;
    }
}
