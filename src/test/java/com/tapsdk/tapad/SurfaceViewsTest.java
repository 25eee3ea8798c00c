package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.tapsdk.tapad.internal.runtime.PlaybackSession;
import com.tapsdk.tapad.internal.runtime.VideoHostView;
import com.tapsdk.tapad.internal.runtime.plugin.stub.PortraitActivity;
import com.tapsdk.tapad.internal.runtime.view.CanvasView;
import com.tapsdk.tapad.internal.runtime.web.CreativeBundle;
import com.tapsdk.tapad.internal.runtime.web.WebCreativeSurfaceView;
import com.tapsdk.tapad.stubs.BackendStandIn;
import com.tapsdk.tapad.stubs.EngineStandIn;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The views the engine builds on an interstitial's surface, from the backend's render list. */
@RunWith(RobolectricTestRunner.class)
public class SurfaceViewsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private BackendStandIn backend;
    private TapInterstitialAd ad;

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

    /** Loads an ad for the space, recording its listener calls. */
    private void load(long spaceId) {
        calls.clear();
        TapAdSdk.createAdNative(app).loadInterstitialAd(new AdRequest.Builder().withSpaceId(spaceId).build(),
                new TapAdNative.InterstitialAdListener() {
                    @Override
                    public void onInterstitialAdLoad(TapInterstitialAd loaded) {
                        ad = loaded;
                        calls.add("load");
                        loaded.setInteractionListener(new TapInterstitialAd.InterstitialAdInteractionListener() {
                            public void onAdShow() { calls.add("show"); }
                            public void onAdValidShow() { calls.add("validShow"); }
                            public void onAdClick() { calls.add("click"); }
                            public void onAdClose() { calls.add("close"); }
                            public void onAdError() { calls.add("error"); }
                        });
                    }

                    @Override
                    public void onError(int code, String message) {
                        calls.add("onError " + code);
                    }
                });
        RuntimeTestSupport.await("the load", () -> !calls.isEmpty());
    }

    /** Shows the loaded ad in the ad activity it asks for, as Android starts it. */
    private ActivityController<PortraitActivity> show() {
        ad.show(Robolectric.buildActivity(Activity.class).setup().get());
        Intent started = shadowOf(app).getNextStartedActivity();
        ActivityController<PortraitActivity> controller = Robolectric.buildActivity(PortraitActivity.class, started).setup();
        settle();
        return controller;
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static boolean surfaceEvent(String text) {
        return EngineStandIn.events.stream().anyMatch(e -> e.code == 19 && e.extra.contains(text));
    }

    @Test
    public void theSurfaceHoldsTheBackendsContainerAndCanvasAndACanvasClickIsTheAdsClick() {
        load(1003L);
        PortraitActivity activity = show().get();
        FrameLayout container = (FrameLayout) activity.pluginHost.views.get(1);
        CanvasView canvas = (CanvasView) activity.pluginHost.views.get(2);
        assertEquals(activity.container, container.getParent());
        assertEquals(container, canvas.getParent());
        assertEquals(0xFF1E2A38, ((GradientDrawable) container.getBackground()).getColor().getDefaultColor());
        assertEquals(0.9f, canvas.getAlpha(), 0.001f);
        assertEquals(List.of(3, 4), List.of(canvas.commands.get(0).type, canvas.commands.get(1).type));
        assertEquals(0xFF2E7D32, canvas.commands.get(0).color);
        assertEquals("progress", canvas.commands.get(1).sweepAngle.variable);
        assertEquals(360f, canvas.commands.get(1).sweepAngle.multiplier, 0f);
        assertTrue(canvas.animatedValues.get("progress") > 0f);

        canvas.performClick();
        RuntimeTestSupport.await("the click", () -> calls.contains("click"));
        assertEquals(List.of("load", "show", "validShow", "click"), calls);
        assertTrue(surfaceEvent("\"view_id\":2"));
    }

    @Test
    public void aVideoPlaysToItsEndAndOneThatCannotBeOpenedIsAVideoError() {
        load(1003L);
        PortraitActivity activity = show().get();
        VideoHostView video = null;
        for (int i = 0; i < activity.pluginHost.views.size(); i++) {
            if (activity.pluginHost.views.valueAt(i) instanceof VideoHostView) video = (VideoHostView) activity.pluginHost.views.valueAt(i);
        }
        PlaybackSession playback = ((com.tapsdk.tapad.internal.runtime.SurfaceBinding2) video.surfaceListener).playback;
        RuntimeTestSupport.await("the video to start", () -> playback.started);
        assertTrue(surfaceEvent("video.prepared"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BackendStandIn.VIDEO_MS));
        RuntimeTestSupport.await("the video's end", () -> surfaceEvent("video.complete"));
        assertFalse(playback.started);

        load(1003L);
        BackendStandIn.files.keySet().removeIf(name -> name.contains(String.valueOf(ad.getMediaExtraInfo().get("adn_track_id"))));
        show();
        RuntimeTestSupport.await("the video error", () -> calls.contains("error"));
        assertTrue(surfaceEvent("video.error"));
        assertEquals(List.of("load", "show", "validShow", "error"), calls);
    }

    @Test
    public void aWebCreativeLoadsItsArchiveShowsWhenReadyAndPassesOnlyAllowedMessages() {
        load(1004L);
        PortraitActivity activity = show().get();
        WebCreativeSurfaceView web = (WebCreativeSurfaceView) activity.pluginHost.views.get(1);
        RuntimeTestSupport.await("the creative", () -> web.webView != null);
        WebView webView = web.webView;
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertEquals(CreativeBundle.ORIGIN + "index.html", shadowOf(webView).getLastLoadedUrl());
        CreativeBundle bundle = (CreativeBundle) shadowOf(webView).getWebViewClient();
        String trackId = String.valueOf(ad.getMediaExtraInfo().get("adn_track_id"));
        assertTrue(new String(bundle.files.get("index.html")).contains(trackId));
        assertEquals(200, bundle.shouldInterceptRequest(webView, request(CreativeBundle.ORIGIN + "creative.js")).getStatusCode());
        assertEquals(404, bundle.shouldInterceptRequest(webView, request("https://example.com/creative.js")).getStatusCode());

        web.bridge.postMessage("{\"type\":\"creative.ready\"}");
        settle();
        assertEquals(View.VISIBLE, webView.getVisibility());
        web.bridge.postMessage("{\"type\":\"creative.event\",\"name\":\"viewable\"}");
        web.bridge.postMessage("{\"type\":\"creative.event\",\"name\":\"tracking_pixel\"}");
        web.bridge.postMessage("{\"type\":\"creative.action\",\"name\":\"click\"}");
        RuntimeTestSupport.await("the click", () -> calls.contains("click"));
        assertTrue(surfaceEvent("\"name\":\"viewable\""));
        assertTrue(surfaceEvent("\"creative_key\":\"" + trackId + "\""));
        assertFalse(surfaceEvent("tracking_pixel"));
    }

    @Test
    public void closingTheAdReleasesItsPlayersAndWebViews() {
        load(1003L);
        ActivityController<PortraitActivity> controller = show();
        VideoHostView video = (VideoHostView) controller.get().pluginHost.views.get(3);
        PlaybackSession playback = ((com.tapsdk.tapad.internal.runtime.SurfaceBinding2) video.surfaceListener).playback;
        controller.pause().stop().destroy();
        settle();
        assertTrue(playback.released && video.released);
        assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) org.robolectric.shadow.api.Shadow.extract(playback.player)).getState());

        load(1004L);
        controller = show();
        WebCreativeSurfaceView web = (WebCreativeSurfaceView) controller.get().pluginHost.views.get(1);
        RuntimeTestSupport.await("the creative", () -> web.webView != null);
        WebView webView = web.webView;
        controller.pause().stop().destroy();
        settle();
        assertTrue(web.destroyed && web.executor.isShutdown());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertEquals(null, web.getParent());
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
