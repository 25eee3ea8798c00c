/*
 * Carries a user-action submission across the asynchronous module lookup. When the shared module
 * is ready, it passes the saved context, runtime, actions and callback to
 * UserActionSubmitter.submitToModule.
 */
package com.tapsdk.tapad.internal;

import android.content.Context;

import com.tapsdk.tapad.Callback;
import com.tapsdk.tapad.UserAction;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmModule;

public final class UserActionModuleCallback implements ModuleCallback {
    public final Context context;
    public final DirichletRuntime runtime;
    public final UserAction[] actions;
    public final Callback callback;

    public UserActionModuleCallback(Context context, DirichletRuntime runtime,
            UserAction[] actions, Callback callback) {
        this.context = context;
        this.runtime = runtime;
        this.actions = actions;
        this.callback = callback;
    }

    @Override
    public void onModuleReady(WasmModule module) {
        UserActionSubmitter.submitToModule(context, runtime, actions, callback, module);
    }

    @Override
    public void onModuleError(Exception e) {
        // The exception itself is dropped; only a fixed message reaches the callback.
        UserActionSubmitter.notifyError(callback, "shared Core module unavailable");
    }
}
