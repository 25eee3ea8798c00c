package com.tapsdk.tapad.internal;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.LoadListener;
import com.tapsdk.tapad.internal.runtime.WasmModule;

/**
 * Loads the core module and hands it, or the error, to the callback.
 */
public final class RuntimeTask implements Runnable {
    public final ModuleCallback callback;

    public RuntimeTask(ModuleCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        DirichletRuntime.getInstance().loadCoreModule(new LoadListener() {
            @Override
            public void onLoaded(WasmModule module) {
                callback.onModuleReady(module);
            }

            @Override
            public void onFailed(Exception error) {
                callback.onModuleError(error);
            }
        });
    }
}
