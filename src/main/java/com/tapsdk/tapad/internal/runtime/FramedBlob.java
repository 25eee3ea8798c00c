package com.tapsdk.tapad.internal.runtime;

import androidx.annotation.Nullable;

/**
 * A code with an optional payload. The payload is kept as given, not copied.
 */
public final class FramedBlob {
    public final int code;
    @Nullable public final byte[] payload;

    public FramedBlob(int code, int payloadLength, @Nullable byte[] payload) {
        this.code = code;
        this.payload = payload;
    }

    public FramedBlob(int code, @Nullable byte[] payload) {
        this.code = code;
        this.payload = payload;
    }
}
