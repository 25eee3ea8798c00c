/*
 * Checked exception whose message carries a failure code for web creatives.
 */
package com.tapsdk.tapad.internal.runtime.web;

public final class WebCreativeException extends Exception {
    public WebCreativeException(String reason, String message) {
        super(message);
    }
}
