/*
 * Keeps the SDK's own integer error codes in one place; ErrorCodeEnum and ErrorMapper both read
 * DEFAULT.
 */
package com.tapsdk.tapad.internal;

/**
 * Error codes the SDK reports itself, apart from those the backend answers.
 */
public final class ErrorCodes {
    /** A failure with no more specific code. */
    public static final int DEFAULT = -1;

    private ErrorCodes() {
    }
}
