/*
 * The generated id is set on the view, so later calls for the same view return the same id.
 */
package com.tapsdk.tapad.internal.runtime;

import android.view.View;

/**
 * The id under which the core names an app's view: its own id, or one generated for it when it
 * has none.
 */
public final class ViewIdResolver {
    private ViewIdResolver() {
    }

    public static int resolve(View view) {
        if (view.getId() == View.NO_ID) {
            view.setId(View.generateViewId());
        }
        return view.getId();
    }
}
