package com.tapsdk.tapad.internal.runtime;

import androidx.annotation.Nullable;

/**
 * A version with optional data. The array is kept as given, not copied.
 */
public final class VersionedBlob {
    public final int version;
    @Nullable
    public final byte[] data;

    public VersionedBlob(int version, @Nullable byte[] data) {
        this.version = version;
        this.data = data;
    }
}
