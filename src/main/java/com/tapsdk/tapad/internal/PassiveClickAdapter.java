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
        FeedAd ad = feedAd;
        // Clears the pending passive click before the creative click event is sent.
        ad.pendingPassiveClick = null;
        JSONObject evt = NativeFeedAdLoader.buildTypeJson("click");
        // If adding the role fails, the click event is still sent without it.
        try {
            evt.put("role", "creative");
        } catch (Throwable ignored) {}
        ad.sendEvent(evt);
    }

    @Override
    public final void adPassiveShow() {
        FeedAd ad = feedAd;
        ad.getClass();
        ad.sendEvent(NativeFeedAdLoader.buildTypeJson("passive_show"));
    }
}
