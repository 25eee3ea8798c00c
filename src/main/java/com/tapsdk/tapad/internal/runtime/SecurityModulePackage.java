/*
 * The arrays are stored as passed, not copied, so the caller and every reader share the same
 * bytes; version is a plain long kept alongside them.
 */
package com.tapsdk.tapad.internal.runtime;

/**
 * The parts of an extracted security package: its version, its module code and its dex.
 */
public final class SecurityModulePackage {
    public final long version;
    public final byte[] wasmCode;
    public final byte[] dexBytes;

    public SecurityModulePackage(long version, byte[] wasmCode, byte[] dexBytes) {
        this.version = version;
        this.wasmCode = wasmCode;
        this.dexBytes = dexBytes;
    }
}
