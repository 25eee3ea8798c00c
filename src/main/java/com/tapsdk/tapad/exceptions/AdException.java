/*
 * Checked exception that carries an error code alongside its message; ErrorMapper reads mCode back
 * when choosing the code an onError call reports.
 */
package com.tapsdk.tapad.exceptions;

/**
 * An SDK failure with the code and message that tell the app what went wrong.
 */
public class AdException extends Exception {
    public final int mCode;
    public final String mMessage;

    public AdException(int code, String message) {
        super(message);
        this.mCode = code;
        this.mMessage = message;
    }
}
