/*
 * Callback pair a module loader uses to hand back either the loaded core module or the exception
 * that stopped the load.
 */
package com.tapsdk.tapad.internal;

import com.tapsdk.tapad.internal.runtime.WasmModule;

/**
 * Receives the outcome of a core module load: exactly one of the two methods is called.
 */
public interface ModuleCallback {
    void onModuleReady(WasmModule module);

    /** The load failed. */
    void onModuleError(Exception e);
}
