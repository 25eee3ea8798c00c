package com.tapsdk.tapad.internal.runtime;

/**
 * Hands one bundle archive to the engine, which checks and installs it.
 */
public interface BundleLoadAction {
    /**
     * @param requiredMinimum the lowest version the archive may carry (0 for none).
     * @param source          where the archive comes from: 1 baseline, 3 candidate, 4 current,
     *                        5 previous.
     * @return whether the engine accepted and installed the archive.
     */
    boolean preflight(byte[] bytes, long requiredMinimum, int source);
}
