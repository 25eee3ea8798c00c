/*
 * Wraps System.loadLibrary in a synchronized once-flag shared by every caller in the process.
 */
package com.tapsdk.tapad.internal.runtime;

/**
 * Loads the engine's native library once per process, for the runtime and the telemetry bridge.
 */
public final class NativeLibraryLoader {
    public static final String LIBRARY_NAME = "dirichlet";
    public static volatile boolean loaded;

    private NativeLibraryLoader() {
    }

    /**
     * Throws UnsatisfiedLinkError when the library can't be loaded, so callers see the failure;
     * a later call tries again.
     */
    public static synchronized void load() {
        if (loaded) {
            return;
        }
        System.loadLibrary(LIBRARY_NAME);
        // Set only after loadLibrary returns, so a failed load leaves it false and the next call
        // retries.
        loaded = true;
    }
}
