/*
 * Supplies the default takeover settings: a bundle size limit and a Handler on the main looper for
 * posting takeover work.
 */
package com.tapsdk.tapad.internal.runtime.fallback;

import android.os.Handler;
import android.os.Looper;

/**
 * The defaults a takeover runs with.
 */
public final class FallbackFactory {

    /** The limits of a takeover. */
    public static final class Config {
        /** A larger bundle is refused rather than decoded. */
        public final int maxBundleBytes;

        public Config(int maxBundleBytes) {
            this.maxBundleBytes = maxBundleBytes;
        }
    }

    private FallbackFactory() {
    }

    public static Config defaultConfig() {
        // 256 KiB; FallbackRuntime.start refuses any bundle longer than this.
        return new Config(256 * 1024);
    }

    /** Takeover work runs on the main thread, where its view lives. */
    public static Handler defaultScheduler() {
        // Each call returns a new Handler, all of them bound to the same main looper.
        return new Handler(Looper.getMainLooper());
    }
}
