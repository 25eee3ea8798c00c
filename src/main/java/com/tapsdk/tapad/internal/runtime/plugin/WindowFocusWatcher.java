/*
 * Forwards focus changes until released. After release, disposed makes hasWindowFocus return false
 * and drops any change still delivered.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches the window focus of a view's window and hands each change to the listener; a view not
 * yet attached is watched from the moment it is.
 */
public final class WindowFocusWatcher implements ViewTreeObserver.OnWindowFocusChangeListener {
    public final View view;
    public final ViewTreeObserver.OnWindowFocusChangeListener listener;
    public boolean disposed;

    public WindowFocusWatcher(View view, ViewTreeObserver.OnWindowFocusChangeListener listener) {
        this.view = view;
        this.listener = listener;
        // Registration happens in the constructor, so the watcher is live as soon as it exists.
        view.getViewTreeObserver().addOnWindowFocusChangeListener(this);
    }

    public boolean hasWindowFocus() {
        return !disposed && view.hasWindowFocus();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (!disposed) listener.onWindowFocusChanged(hasFocus);
    }

    public void release() {
        disposed = true;
        ViewTreeObserver observer = view.getViewTreeObserver();
        // The observer is fetched again because attaching the view may have replaced the one
        // registered on. A dead observer throws on removal, hence the isAlive check.
        if (observer.isAlive()) observer.removeOnWindowFocusChangeListener(this);
    }
}
