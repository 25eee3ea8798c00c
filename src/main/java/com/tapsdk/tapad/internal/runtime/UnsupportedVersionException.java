package com.tapsdk.tapad.internal.runtime;

/**
 * Checked exception with a fixed message and no cause.
 */
public final class UnsupportedVersionException extends Exception {
    public UnsupportedVersionException() {
        super("unsupported version");
    }
}
