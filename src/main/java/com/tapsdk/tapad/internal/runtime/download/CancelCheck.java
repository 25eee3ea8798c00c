/*
 * It has a single method, so a lambda can implement it; the check can inspect the connection
 * before answering.
 */
package com.tapsdk.tapad.internal.runtime.download;

import java.net.HttpURLConnection;

/** Asked with the prepared connection just before it connects; false abandons it. */
public interface CancelCheck {
    boolean canProceed(HttpURLConnection connection);
}
