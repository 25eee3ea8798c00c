/*
 * Immutable ending of a takeover, carrying CODE_CLOSE or CODE_BACK, which FallbackCodec maps to
 * terminal reasons.
 */
package com.tapsdk.tapad.internal.runtime.fallback;

/**
 * How a takeover ended: by its close control or by back.
 */
public final class FallbackPayload {
    public static final int CODE_CLOSE = 1;
    public static final int CODE_BACK = 2;

    public final int code;

    public FallbackPayload(int code) {
        this.code = code;
    }
}
