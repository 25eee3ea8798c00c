/*
 * Wraps click listeners so they always receive the view they were installed on.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.view.View;

/** The click listeners the engine's views keep. */
public final class ClickListeners {
    private ClickListeners() {
    }

    /**
     * A click reaches the listener with the view it was set on, whichever view passed it on; null
     * stays null, so setting null still clears the view's listener.
     */
    public static View.OnClickListener wrap(View.OnClickListener listener, View view) {
        // The returned lambda ignores v and passes the captured view instead.
        return listener == null ? null : v -> listener.onClick(view);
    }
}
