/*
 * Wraps a Runnable as a default-priority back-invoked callback and registers it on an ad
 * activity's dispatcher. The returned object is the handle that must later be passed to
 * unregisterBackCallback. These calls need the platform level that provides
 * OnBackInvokedDispatcher.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class BackInvokedCallbacks {

    public static Object registerBackCallback(BaseAdActivity activity, Runnable runnable) {
        OnBackInvokedCallback callback = runnable::run;
        OnBackInvokedDispatcher dispatcher = activity.getOnBackInvokedDispatcher();
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
        return callback;
    }

    public static void unregisterBackCallback(BaseAdActivity activity, Object callback) {
        OnBackInvokedDispatcher dispatcher = activity.getOnBackInvokedDispatcher();
        dispatcher.unregisterOnBackInvokedCallback((OnBackInvokedCallback) callback);
    }
}
