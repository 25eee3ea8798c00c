/*
 * Ties a ready signal to the WebView and load sequence it was built with, so a late ready from a
 * replaced creative changes nothing.
 */
package com.tapsdk.tapad.internal.runtime.web;

import android.view.View;
import android.webkit.WebView;

/** Shows a creative's WebView once the creative says it is ready, if it is still the current one. */
public final class CreativeHostCallback {
    public final WebCreativeSurfaceView host;
    public final int sequence;
    public final WebView webView;

    public CreativeHostCallback(WebCreativeSurfaceView host, int sequence, WebView webView) {
        this.host = host;
        this.sequence = sequence;
        this.webView = webView;
    }

    /** Called on the bridge's thread; the view changes on the main thread. */
    public void onReady() {
        host.mainHandler.post(() -> {
            // Both checks run on the main thread. A newer sequence, or a different current
            // WebView, means this creative was replaced, and its view stays as it is.
            if (host.isCurrentSequence(sequence) && host.webView == webView) {
                webView.setVisibility(View.VISIBLE);
            }
        });
    }
}
