/*
 * Robolectric tests drive the reward video ad through load, show, video failure, win notice and
 * dispose. Each test starts from a reset runtime, a started BackendStandIn and an initialised SDK.
 * load records every listener callback in calls and every ad it is handed in ads. Space 1200 gives
 * a normal ad priced 2100, 1201 gives an ad whose video files the test can remove, and 9999 gets
 * no fill.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.tapsdk.tapad.internal.runtime.plugin.stub.PortraitActivity;
import com.tapsdk.tapad.stubs.BackendStandIn;
import com.tapsdk.tapad.stubs.CoreAdFlow;
import com.tapsdk.tapad.stubs.EngineStandIn;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RewardVideoAdTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Holds each ad passed to the load and cached callbacks, which are the same object.
     */
    private final List<TapRewardVideoAd> ads = new CopyOnWriteArrayList<>();
    private BackendStandIn backend;

    @Before
    public void setUp() throws IOException {
        RuntimeTestSupport.freshProcess();
        backend = BackendStandIn.start();
        TapAdSdk.init(app, new TapAdConfig.Builder().withMediaId(1001L).build());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Loads a reward video for the space; the listener's calls, and the ad's, go to calls. */
    private TapRewardVideoAd load(long spaceId) {
        TapAdSdk.createAdNative(app).loadRewardVideoAd(new AdRequest.Builder().withSpaceId(spaceId).build(),
                new TapAdNative.RewardVideoAdListener() {
                    @Override
                    public void onRewardVideoAdLoad(TapRewardVideoAd ad) {
                        ads.add(ad);
                        calls.add("load");
                        ad.setRewardAdInteractionListener(new TapRewardVideoAd.RewardAdInteractionListener() {
                            public void onAdShow(TapRewardVideoAd shown) { calls.add("show"); }
                            public void onAdClick(TapRewardVideoAd clicked) { calls.add("click"); }
                            public void onAdClose(TapRewardVideoAd closed) { calls.add("close"); }
                            public void onVideoError(TapRewardVideoAd failed) { calls.add("videoError"); }
                        });
                    }

                    @Override
                    public void onRewardVideoCached(TapRewardVideoAd ad) {
                        ads.add(ad);
                        calls.add("cached");
                    }

                    @Override
                    public void onError(int code, String message) {
                        calls.add("onError " + code + " " + message);
                    }
                });
        // Waits for the first callback and then idles the main looper, so a cached callback posted
        // after load is also in calls.
        RuntimeTestSupport.await("the load's outcome", () -> !calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the load failed, since no ad was handed over.
        return ads.isEmpty() ? null : ads.get(0);
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void loadGivesLoadedThenCachedOnOneAdWithTheBackendsPrice() {
        TapRewardVideoAd ad = load(1200L);
        assertEquals(List.of("load", "cached"), calls);
        // Load and cached hand over one object, not two.
        assertSame(ads.get(0), ads.get(1));
        assertTrue(ad.isValid());
        // The price comes from the backend and is also the bid_price extra. The track id starts
        // with the space id.
        assertEquals(2100L, ad.getPrice());
        Map<String, Object> extras = ad.getMediaExtraInfo();
        assertEquals(2100L, extras.get("bid_price"));
        assertTrue(((String) extras.get("adn_track_id")).startsWith("track-1200-"));
        assertFalse(((String) extras.get("req_uuid")).isEmpty());
    }

    @Test
    public void aBackendErrorReachesOnErrorAndTheAdsInstanceIsGone() {
        load(9999L);
        // The backend's no-fill code and message pass through to onError unchanged.
        assertEquals(List.of("onError " + BackendStandIn.CODE_NO_FILL + " no reward_video ad for space 9999"), calls);
        assertTrue(EngineStandIn.instances.isEmpty());
    }

    @Test
    public void showOpensTheAdActivityWhichRendersReportsShowAndClosesOnTheCloseControl() {
        TapRewardVideoAd ad = load(1200L);
        ad.showRewardVideoAd(Robolectric.buildActivity(Activity.class).setup().get());
        // The started intent is turned into the ad activity by hand, as Robolectric does not
        // launch it.
        Intent started = shadowOf(app).getNextStartedActivity();
        PortraitActivity activity = Robolectric.buildActivity(PortraitActivity.class, started).setup().get();
        settle();
        assertEquals(List.of("load", "cached", "show"), calls);
        // Showing spends the ad, so it is no longer valid.
        assertFalse(ad.isValid());

        CoreAdFlow.press(activity.surfaceId, "close");
        settle();
        assertEquals(List.of("load", "cached", "show", "close"), calls);
        assertTrue(activity.isFinishing());

        // Shown once: a second show is a video error.
        ad.showRewardVideoAd(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals("videoError", calls.get(calls.size() - 1));
    }

    @Test
    public void aVideoThatFailsWhileShowingIsTheListenersVideoErrorAndReleasesTheAd() {
        TapRewardVideoAd ad = load(1201L);
        int instances = EngineStandIn.instances.size();
        // Removing every backend file whose name holds this ad's track id makes its video fail
        // once showing starts.
        BackendStandIn.files.keySet().removeIf(name -> name.contains(String.valueOf(ad.getMediaExtraInfo().get("adn_track_id"))));
        ad.showRewardVideoAd(Robolectric.buildActivity(Activity.class).setup().get());
        PortraitActivity activity = Robolectric.buildActivity(PortraitActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The video error arrives asynchronously, so the test waits for it before settling.
        RuntimeTestSupport.await("the video error", () -> calls.contains("videoError"));
        settle();
        assertEquals(List.of("load", "cached", "show", "videoError"), calls);
        // One engine instance is released, and the ad activity finishes.
        assertEquals(instances - 1, EngineStandIn.instances.size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showOnAFinishingActivityIsAVideoErrorAndLeavesTheAdValid() {
        TapRewardVideoAd ad = load(1200L);
        Activity finishing = Robolectric.buildActivity(Activity.class).setup().get();
        // A finishing activity is refused before any start: videoError is recorded, no intent goes
        // out, and the ad stays valid.
        finishing.finish();
        ad.showRewardVideoAd(finishing);
        assertEquals(List.of("load", "cached", "videoError"), calls);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ad.isValid());
    }

    @Test
    public void aWinNoticeReachesTheBackendWithTheAppsEntries() {
        TapRewardVideoAd ad = load(1200L);
        Object trackId = ad.getMediaExtraInfo().get("adn_track_id");
        ad.sendWinNotification(Map.of("win_price", ad.getPrice()));
        // bidNotices is shared across ads, so the notice is found by track id rather than taken as
        // the last one.
        RuntimeTestSupport.await("the notice", () -> BackendStandIn.bidNotices.stream()
                .anyMatch(notice -> notice.optString("track_id").equals(trackId)));
        JSONObject notice = BackendStandIn.bidNotices.stream()
                .filter(n -> n.optString("track_id").equals(trackId)).findFirst().get();
        assertEquals("win", notice.optString("kind"));
        assertEquals(2100L, notice.optJSONObject("extras").optLong("win_price"));
    }

    @Test
    public void disposeTwiceDestroysTheInstanceOnceAndEmptiesTheAd() {
        TapRewardVideoAd ad = load(1200L);
        int instances = EngineStandIn.instances.size();
        ad.dispose();
        // The second dispose changes nothing: the instance count drops by exactly one.
        ad.dispose();
        assertEquals(instances - 1, EngineStandIn.instances.size());
        assertFalse(ad.isValid());
        assertEquals(0L, ad.getPrice());
        assertTrue(ad.getMediaExtraInfo().isEmpty());
        // After dispose a show adds nothing to calls, not even videoError.
        ad.showRewardVideoAd(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals(List.of("load", "cached"), calls);
    }
}
