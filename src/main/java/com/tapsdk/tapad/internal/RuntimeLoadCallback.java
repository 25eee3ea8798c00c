/*
 * Connects module loading to a RewardVideoAdImpl. A ready module goes to its export check and
 * load, together with the runtime given here. A module error goes to its error handler unchanged.
 */
package com.tapsdk.tapad.internal;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmModule;

/** Forwards the module load result to its target. */
public final class RuntimeLoadCallback implements ModuleCallback {

    public final RewardVideoAdImpl target;
    public final DirichletRuntime runtime;

    public RuntimeLoadCallback(RewardVideoAdImpl target, DirichletRuntime runtime) {
        this.target = target;
        this.runtime = runtime;
    }

    @Override
    public void onModuleReady(WasmModule module) {
        target.checkExportsAndLoad(runtime, module);
    }

    @Override
    public void onModuleError(Exception e) {
        target.handleError(e);
    }
}
