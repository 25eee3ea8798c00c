/*
 * Exposes the SDK's own fallback error code to the app as an enum; INTERNAL_ERROR carries the same
 * value as ErrorCodes.DEFAULT.
 */
package com.tapsdk.tapad.constants;

import com.tapsdk.tapad.internal.ErrorCodes;

/**
 * Codes an ad listener's onError receives for failures of the SDK itself; failures the backend
 * answers keep the backend's code.
 */
public enum ErrorCodeEnum {
    INTERNAL_ERROR(ErrorCodes.DEFAULT);

    private final int code;

    ErrorCodeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
