/*
 * Turns passive callbacks into JSON events for the feed ad. A creative click clears the ad's
 * pending passive click and sends a "click" event with role "creative", while a passive show sends
 * a "passive_show" event.
 */
package com.tapsdk.tapad.internal;

import com.tapsdk.tapad.TapFeedAd;

import org.json.JSONObject;

/** Forwards passive click and show callbacks to the feed ad as events. */
public final class PassiveClickAdapter implements TapFeedAd.AdClickPassiveListener {
    public final FeedAd feedAd;

    public PassiveClickAdapter(FeedAd feedAd) {
        this.feedAd = feedAd;
    }

    @Override
    public final void adCreativePassiveClick() {
        feedAd.pendingPassiveClick = null;
        JSONObject evt = NativeFeedAdLoader.buildTypeJson("click");
        try {
            evt.put("role", "creative");
        } catch (Throwable ignored) {}
        feedAd.sendEvent(evt);
    }

    @Override
    public final void adPassiveShow() {
        feedAd.sendEvent(NativeFeedAdLoader.buildTypeJson("passive_show"));
    }
}
