/*
 * start must come first: it checks the size, decodes, renders with a close action, marks the
 * takeover started and reports it shown. Close and back both go through finish, which lets one
 * ending through and posts it to the scheduler. release ends the takeover for good, drops posts
 * still queued and clears the view.
 */
package com.tapsdk.tapad.internal.runtime.fallback;

import android.os.Handler;

import java.util.function.Consumer;

/**
 * Runs a surface's fallback bundle in place of the core: draws it on the view, and ends once, by
 * its close control or by back, handing the ending to the listener.
 */
public final class FallbackRuntime {
    public final int instanceId;
    public final int surfaceId;
    public final FallbackView view;
    public final Consumer<FallbackPayload> listener;
    public final FallbackHook hook;
    public final FallbackFactory.Config config;
    public final Handler scheduler;
    public boolean started;
    public boolean finished;

    public FallbackRuntime(int instanceId, int surfaceId, FallbackView view, Consumer<FallbackPayload> listener,
                           FallbackHook hook, FallbackFactory.Config config, Handler scheduler) {
        this.instanceId = instanceId;
        this.surfaceId = surfaceId;
        this.view = view;
        this.listener = listener;
        this.hook = hook;
        this.config = config;
        this.scheduler = scheduler;
    }

    /** Throws IllegalArgumentException for a bundle that is too large or unreadable. */
    public void start(byte[] bundle) {
        // A bundle of exactly maxBundleBytes is accepted, and the size check runs before any
        // decoding.
        if (bundle.length > config.maxBundleBytes) {
            throw new IllegalArgumentException("fallback bundle too large: " + bundle.length);
        }
        view.render(FallbackCodec.decode(bundle), () -> finish(FallbackPayload.CODE_CLOSE));
        // Set only after rendering succeeds, so a bundle that fails to decode leaves back ignored
        // and reports no show.
        started = true;
        hook.onShown(surfaceId);
    }

    public void handleBack() {
        if (started) finish(FallbackPayload.CODE_BACK);
    }

    /** The listener hears the ending after the input that caused it has been handled. */
    public void finish(int code) {
        if (finished) return;
        finished = true;
        // A back after close, or a second tap, returns at the guard above, so the listener hears
        // exactly one ending.
        scheduler.post(() -> listener.accept(new FallbackPayload(code)));
    }

    public void release() {
        finished = true;
        // Dropping every callback discards a posted ending not yet delivered, so after release the
        // listener hears nothing.
        scheduler.removeCallbacksAndMessages(null);
        view.clear();
    }
}
