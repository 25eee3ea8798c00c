package com.tapsdk.tapad.internal;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmModule;

/**
 * Loader callback that hands a ready module, or a load failure, back to the feed ad loader.
 */
public final class ModuleReadyCallback implements ModuleCallback {
    public final NativeFeedAdLoader loader;
    public final DirichletRuntime runtime;

    public ModuleReadyCallback(NativeFeedAdLoader loader, DirichletRuntime runtime) {
        this.loader = loader;
        this.runtime = runtime;
    }

    @Override
    public final void onModuleReady(WasmModule module) {
        // The runtime captured at construction is passed along with the module, so loading
        // continues against the same runtime.
        loader.checkExportsAndLoad(runtime, module);
    }

    @Override
    public final void onModuleError(Exception e) {
        // Module load failures go straight to the loader's error path.
        loader.handleError(e);
    }
}
