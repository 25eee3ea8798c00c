/*
 * Represents one instance created inside a module and known by a positive id. create asks the
 * module for the id, then records the instance and its callback in two runtime maps under that id;
 * destroy asks the module to tear the instance down and then has the runtime release the id.
 */
package com.tapsdk.tapad.internal.runtime;

import java.lang.ref.WeakReference;

public final class WasmInstance {
    public final int instanceId;
    public final WasmModule module;
    /**
     * Read and written only under the instance lock, through isDestroyed and destroy.
     */
    public boolean destroyed;

    /**
     * callback is not kept on the instance; create() stores it in runtime.instanceListeners.
     */
    public WasmInstance(int instanceId, WasmModule module, StringPairCallback callback) {
        this.instanceId = instanceId;
        this.module = module;
    }

    /**
     * Every failure, including null input, a throwing module call or an id of zero or below,
     * returns an empty WeakReference rather than null, and nothing is registered.
     */
    public static WeakReference<WasmInstance> create(WasmModule module, StringPairCallback callback) {
        if (module == null || callback == null) {
            return new WeakReference<>(null);
        }
        int instanceId;
        try {
            instanceId = module.invokeForInt("ad_create_instance");
        } catch (Throwable throwable) {
            return new WeakReference<>(null);
        }
        if (instanceId <= 0) {
            return new WeakReference<>(null);
        }
        WasmInstance instance = new WasmInstance(instanceId, module, callback);
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        synchronized (runtime.activeInstances) {
            runtime.activeInstances.put(instanceId, instance);
        }
        synchronized (runtime.instanceListeners) {
            runtime.instanceListeners.put(instanceId, callback);
        }
        return new WeakReference<>(instance);
    }

    public synchronized boolean isDestroyed() {
        return destroyed;
    }

    public synchronized void destroy() {
        if (destroyed) {
            return;
        }
        // Set before the module call, so a failing destroy is not retried and releaseInstance runs
        // once per instance.
        destroyed = true;
        try {
            module.invoke("ad_destroy_instance", instanceId);
        } catch (Throwable ignored) {
        }
        // Runs even when the module call threw, so the runtime still drops the id.
        DirichletRuntime.getInstance().releaseInstance(instanceId);
    }
}
