package com.tapsdk.tapad.internal;

import com.tapsdk.tapad.internal.runtime.WasmModule;

/**
 * Receives the outcome of a core module load: exactly one of the two methods is called.
 */
public interface ModuleCallback {
    void onModuleReady(WasmModule module);

    /** The load failed; onFailure is the same call, under the name some callbacks override. */
    default void onModuleError(Exception e) {
        onFailure(e);
    }

    default void onFailure(Exception e) {
        onModuleError(e);
    }
}
