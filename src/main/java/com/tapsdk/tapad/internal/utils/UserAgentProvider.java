/*
 * One volatile string that any thread may read or replace; it is "" when http.agent is unset.
 */
package com.tapsdk.tapad.internal.utils;

/**
 * The browser user agent reported with device info. Starts as the system HTTP agent; a web view
 * that knows the real one may set it.
 */
public final class UserAgentProvider {
    public static volatile String userAgent = System.getProperty("http.agent", "");

    private UserAgentProvider() {
    }
}
