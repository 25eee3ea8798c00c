/*
 * Inherits every EventListener callback unchanged, so calls without RequestMetrics record nothing.
 */
package com.tapsdk.tapad.internal.runtime;

import okhttp3.EventListener;

public final class NoopEventListener extends EventListener {
}
