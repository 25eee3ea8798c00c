/*
 * Groups a module, host object and listener with a weakly held activity; hasActivity records
 * whether one was passed, telling a collected activity apart from none when activityRef yields
 * null.
 */
package com.tapsdk.tapad.internal.runtime;

import android.app.Activity;

import com.tapsdk.tapad.internal.runtime.plugin.AdEventListener;

import java.lang.ref.WeakReference;

public final class PluginBinding {
    public final Object host;
    public final WasmModule module;
    public final AdEventListener listener;
    public final boolean hasActivity;
    public final WeakReference<Activity> activityRef;

    public PluginBinding(WasmModule module, Object host, AdEventListener listener, Activity activity) {
        this.module = module;
        this.host = host;
        this.listener = listener;
        this.hasActivity = activity != null;
        this.activityRef = new WeakReference<>(activity);
    }
}
