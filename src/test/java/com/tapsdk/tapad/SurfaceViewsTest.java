/*
 * Checks the views the engine builds on an interstitial's surface from the backend's render list:
 * a container with a canvas, a video host and a web creative. Setup, loading, showing and the
 * calls list all come from an InterstitialAdTest instance, so both tests see the same flow. Each
 * test reads views from the shown activity's plugin host by view id. It then drives them directly
 * (drawing, clicking, posting bridge messages, advancing the clock) and checks the ad's listener
 * calls and the engine's events.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.tapsdk.tapad.internal.runtime.PlaybackSession;
import com.tapsdk.tapad.internal.runtime.PlaybackSurfaceBinding;
import com.tapsdk.tapad.internal.runtime.VideoHostView;
import com.tapsdk.tapad.internal.runtime.plugin.stub.PortraitActivity;
import com.tapsdk.tapad.internal.runtime.view.CanvasView;
import com.tapsdk.tapad.internal.runtime.view.DrawCommand;
import com.tapsdk.tapad.internal.runtime.web.CreativeBundle;
import com.tapsdk.tapad.internal.runtime.web.WebCreativeSurfaceView;
import com.tapsdk.tapad.stubs.BackendStandIn;
import com.tapsdk.tapad.stubs.CoreAdFlow;
import com.tapsdk.tapad.stubs.EngineStandIn;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The views the engine builds on an interstitial's surface, from the backend's render list. */
@RunWith(RobolectricTestRunner.class)
public class SurfaceViewsTest {

    /** The interstitial's own test drives the ad through the SDK: start, load, show. */
    private final InterstitialAdTest flow = new InterstitialAdTest();
    /**
     * The same list instance flow's listeners write to, so interstitial callbacks are visible
     * here.
     */
    private final List<String> calls = flow.calls;

    @Before
    public void setUp() throws IOException {
        // Delegates to the interstitial test's setup, which resets the process, starts the backend
        // and inits the SDK.
        flow.setUp();
    }

    @After
    public void tearDown() {
        flow.tearDown();
    }

    private ActivityController<PortraitActivity> show() {
        // Shows whichever ad the last flow.load produced.
        return flow.show(flow.ad);
    }

    /** The user presses the ad's close control; the finished activity goes as Android ends it. */
    private static void close(ActivityController<PortraitActivity> controller) {
        // close runs settle before the finishing check because the press is handled off the main
        // thread. Driving the controller through pause, stop and destroy then runs the activity's
        // teardown.
        CoreAdFlow.press(controller.get().surfaceId, "close");
        InterstitialAdTest.settle();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    private static boolean surfaceEvent(String text) {
        // Matches engine events with code 19 whose extra contains the text. The tests use it to
        // see which surface events reached the engine.
        return EngineStandIn.events.stream().anyMatch(e -> e.code == 19 && e.extra.contains(text));
    }

    @Test
    public void theSurfaceHoldsTheBackendsContainerAndCanvasAndACanvasClickIsTheAdsClick() {
        // Space 1003's render list puts the container at view id 1, the canvas at 2 and the video
        // host at 3.
        flow.load(1003L);
        PortraitActivity activity = show().get();
        FrameLayout container = (FrameLayout) activity.pluginHost.views.get(1);
        CanvasView canvas = (CanvasView) activity.pluginHost.views.get(2);
        assertEquals(activity.container, container.getParent());
        assertEquals(container, canvas.getParent());
        // The background colour, alpha and command list below all come as the backend sent them.
        assertEquals(0xFF1E2A38, ((GradientDrawable) container.getBackground()).getColor().getDefaultColor());
        assertEquals(0.9f, canvas.getAlpha(), 0.001f);
        assertEquals(List.of(3, 4), List.of(canvas.commands.get(0).type, canvas.commands.get(1).type));
        assertEquals(0xFF2E7D32, canvas.commands.get(0).color);
        // The arc's sweep is bound to the animated variable "progress", times 360. Progress 0.25
        // gives a 90 degree sweep.
        assertEquals("progress", canvas.commands.get(1).sweepAngle.variable);
        assertEquals(360f, canvas.commands.get(1).sweepAngle.multiplier, 0f);
        // The animation has advanced by the time the surface is shown.
        assertTrue(canvas.animatedValues.get("progress") > 0f);
        // An erase arc given the stroked arc's angles cuts away that very section of the ring.
        DrawCommand ring = canvas.commands.get(1);
        DrawCommand cut = new DrawCommand(10, ring.x, ring.y, ring.radius, 0, 0, 0, ring.strokeWidth);
        cut.startAngle = ring.startAngle;
        cut.sweepAngle = ring.sweepAngle;
        canvas.commands.add(cut);
        List<Float> starts = new ArrayList<>();
        // A Canvas that records each drawArc start instead of drawing, so the two arcs' angles can
        // be compared.
        canvas.onDraw(new Canvas(Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
                starts.add(startAngle);
            }
        });
        // Only the ring and the added cut are arcs, so exactly two starts are recorded.
        assertEquals(2, starts.size());
        assertEquals(starts.get(0), starts.get(1));

        // A click on the canvas is reported as the ad's click and as a surface event carrying its
        // view id, 2.
        canvas.performClick();
        RuntimeTestSupport.await("the click", () -> calls.contains("click"));
        assertEquals(List.of("load", "show", "validShow", "click"), calls);
        assertTrue(surfaceEvent("\"view_id\":2"));
    }

    @Test
    public void aVideoPlaysToItsEndAndOneThatCannotBeOpenedIsAVideoError() {
        flow.load(1003L);
        PortraitActivity activity = show().get();
        VideoHostView video = (VideoHostView) activity.pluginHost.views.get(3);
        PlaybackSession playback = ((PlaybackSurfaceBinding) video.surfaceListener).playback;
        // The media player prepares asynchronously, so the test waits before checking the prepared
        // event.
        RuntimeTestSupport.await("the video to start", () -> playback.started);
        assertTrue(surfaceEvent("video.prepared"));
        // Advancing the clock by the video's length lets the player reach its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BackendStandIn.VIDEO_MS));
        RuntimeTestSupport.await("the video's end", () -> surfaceEvent("video.complete"));
        assertFalse(playback.started);

        flow.load(1003L);
        // Removing every backend file whose name contains this ad's track id leaves its video
        // unopenable.
        BackendStandIn.files.keySet().removeIf(name -> name.contains(String.valueOf(flow.ad.getMediaExtraInfo().get("adn_track_id"))));
        show();
        RuntimeTestSupport.await("the video error", () -> calls.contains("error"));
        assertTrue(surfaceEvent("video.error"));
        // A video error takes the place of validShow's follow-ups and is reported to the listener
        // as "error".
        assertEquals(List.of("load", "show", "validShow", "error"), calls);
    }

    @Test
    public void aWebCreativeLoadsItsArchiveShowsWhenReadyAndPassesOnlyAllowedMessages() {
        flow.load(1004L);
        PortraitActivity activity = show().get();
        // For space 1004, view id 1 is the web creative.
        WebCreativeSurfaceView web = (WebCreativeSurfaceView) activity.pluginHost.views.get(1);
        RuntimeTestSupport.await("the creative", () -> web.webView != null);
        WebView webView = web.webView;
        // The web view stays invisible until the creative posts creative.ready.
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertEquals(CreativeBundle.ORIGIN + "index.html", shadowOf(webView).getLastLoadedUrl());
        // The bundle is the web view's client and answers requests from the archive's files.
        CreativeBundle bundle = (CreativeBundle) shadowOf(webView).getWebViewClient();
        String trackId = String.valueOf(flow.ad.getMediaExtraInfo().get("adn_track_id"));
        // index.html carries this ad's track id.
        assertTrue(new String(bundle.files.get("index.html")).contains(trackId));
        // Requests under ORIGIN are served from the bundle (200). Any other origin gets 404.
        assertEquals(200, bundle.shouldInterceptRequest(webView, request(CreativeBundle.ORIGIN + "creative.js")).getStatusCode());
        assertEquals(404, bundle.shouldInterceptRequest(webView, request("https://example.com/creative.js")).getStatusCode());

        web.bridge.postMessage("{\"type\":\"creative.ready\"}");
        InterstitialAdTest.settle();
        assertEquals(View.VISIBLE, webView.getVisibility());
        web.bridge.postMessage("{\"type\":\"creative.event\",\"name\":\"viewable\"}");
        // viewable is passed to the engine and tracking_pixel is dropped. The click action becomes
        // the ad's click.
        web.bridge.postMessage("{\"type\":\"creative.event\",\"name\":\"tracking_pixel\"}");
        web.bridge.postMessage("{\"type\":\"creative.action\",\"name\":\"click\"}");
        RuntimeTestSupport.await("the click", () -> calls.contains("click"));
        assertTrue(surfaceEvent("\"name\":\"viewable\""));
        // Events passed on carry the track id as creative_key.
        assertTrue(surfaceEvent("\"creative_key\":\"" + trackId + "\""));
        assertFalse(surfaceEvent("tracking_pixel"));
    }

    @Test
    public void closingTheAdReleasesItsPlayersAndWebViews() {
        flow.load(1003L);
        ActivityController<PortraitActivity> controller = show();
        VideoHostView video = (VideoHostView) controller.get().pluginHost.views.get(3);
        PlaybackSession playback = ((PlaybackSurfaceBinding) video.surfaceListener).playback;
        close(controller);
        InterstitialAdTest.settle();
        // Closing releases both the playback session and the video view. The media player is
        // driven to its END state.
        assertTrue(playback.released && video.released);
        assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) Shadow.extract(playback.player)).getState());

        flow.load(1004L);
        controller = show();
        WebCreativeSurfaceView web = (WebCreativeSurfaceView) controller.get().pluginHost.views.get(1);
        RuntimeTestSupport.await("the creative", () -> web.webView != null);
        WebView webView = web.webView;
        close(controller);
        InterstitialAdTest.settle();
        // The web surface is destroyed, its executor shut down, its WebView destroyed, and the
        // view removed from its parent.
        assertTrue(web.destroyed && web.executor.isShutdown());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertEquals(null, web.getParent());
    }

    private static WebResourceRequest request(String url) {
        // Only the URL varies between the two requests; the remaining getters return fixed values.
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
