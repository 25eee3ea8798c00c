/*
 * Converts failures in both directions: core error payloads become AdException, and any Throwable
 * becomes the code and message a listener receives.
 */
package com.tapsdk.tapad.internal;

import com.tapsdk.tapad.exceptions.AdException;

import org.json.JSONObject;

/**
 * Turns the core's error events ({"code": n, "message": "..."}) into exceptions, and exceptions
 * into the code and message an ad listener's onError receives.
 */
public final class ErrorMapper {

    private ErrorMapper() {
    }

    /** An AdException keeps its code; any other failure gets the fallback code. */
    public static int errorCode(Throwable error, int fallback) {
        // For example, errorCode(new IOException(), -1) gives -1, while an AdException with code
        // 40 gives 40.
        return error instanceof AdException ? ((AdException) error).mCode : fallback;
    }

    /** The failure's message, or its type's name when it has none. */
    public static String errorMessage(Throwable error) {
        if (error == null) return "unknown error";
        String message = error.getMessage();
        return message == null || message.isEmpty() ? error.getClass().getSimpleName() : message;
    }

    /** An event that is not the JSON above keeps its text as the message, with the default code. */
    public static AdException parseError(String payload) {
        try {
            // A null payload is read as an empty object, which yields code DEFAULT and the message
            // "unknown error".
            JSONObject json = new JSONObject(payload == null ? "{}" : payload);
            return new AdException(json.optInt("code", ErrorCodes.DEFAULT),
                    json.optString("message", "unknown error"));
        } catch (Exception e) {
            // Reached when the text is not a JSON object, such as plain text, and the raw text
            // then becomes the message.
            return new AdException(ErrorCodes.DEFAULT, payload == null ? "unknown error" : payload);
        }
    }
}
