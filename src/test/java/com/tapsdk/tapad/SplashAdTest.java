/*
 * Drives a splash ad end to end: TapAdSdk.init against a local backend, loading through
 * TapAdNative, attaching the view to an activity, then watching listener calls and what gets
 * released. Every listener callback, from the load and from the ad's interaction listener, is
 * appended to calls, and the tests compare that list in order. load waits for the first entry.
 * attach puts the view in a focused activity and idles so layout and the show happen. Controller
 * fields reached through SplashAdWrapper let the tests call error codes directly and inspect the
 * fallback view.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;

import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.internal.SplashAdController;
import com.tapsdk.tapad.internal.SplashAdWrapper;
import com.tapsdk.tapad.internal.SplashFallbackView;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.plugin.stub.InlineSurfaceHost;
import com.tapsdk.tapad.internal.runtime.plugin.stub.SurfaceHostRegistry;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The splash through TapAdSdk.init, TapAdNative and both stand-ins; density 3, so px and dp differ. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class SplashAdTest {

    /**
     * Robolectric reads this system property to decide whether activity windows count as visible.
     */
    static final String VISIBLE_WINDOWS = "robolectric.areWindowsMarkedVisible";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Callbacks can arrive on worker threads while the test thread reads the list in await, so the
     * list is safe to use from both.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private BackendStandIn backend;
    private TapSplashAd ad;

    @Before
    public void setUp() throws IOException {
        // As Android does, the activities' windows are visible; the inline host draws only then.
        System.setProperty(VISIBLE_WINDOWS, "true");
        // The process is reset before the backend starts and before init, so init boots a new
        // runtime against this backend.
        RuntimeTestSupport.freshProcess();
        backend = BackendStandIn.start();
        TapAdSdk.init(app, new TapAdConfig.Builder().withMediaId(1001L).build());
    }

    @After
    public void tearDown() {
        // The property is cleared so it does not carry over to other test classes run in the same
        // JVM.
        System.clearProperty(VISIBLE_WINDOWS);
        backend.stop();
    }

    /** Loads a splash for the space; the listener calls, and the ad's, go to calls. */
    private void load(long spaceId) {
        // Cleared first so await's non-empty check waits for this load's outcome and not an
        // earlier load's entries.
        calls.clear();
        TapAdSdk.createAdNative(app).loadSplashAd(new AdRequest.Builder().withSpaceId(spaceId).build(),
                new TapAdNative.SplashAdListener() {
                    @Override
                    public void onSplashAdLoad(TapSplashAd loaded) {
                        ad = loaded;
                        calls.add("load");
                        loaded.setInteractionListener(new TapSplashAd.AdInteractionListener() {
                            public void onAdShow() { calls.add("show"); }
                            public void onAdValidShow() { calls.add("validShow"); }
                            public void onAdClick() { calls.add("click"); }
                            public void onAdSkip() { calls.add("skip"); }
                            public void onAdTimeOver() { calls.add("timeOver"); }
                        });
                    }

                    @Override
                    public void onError(int code, String message) {
                        calls.add("onError " + code + " " + message);
                    }
                });
        // Returns after either onSplashAdLoad or onError has recorded its entry.
        RuntimeTestSupport.await("the load's outcome", () -> !calls.isEmpty());
    }

    /** Puts the ad's view in a focused activity's layout, as an app does, and lets it lay out. */
    private View attach() {
        // Focus is given to the window because the show events follow only once the activity is
        // focused and its window visible.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true);
        View view = ad.getSplashView(activity.get());
        activity.get().setContentView(view);
        // 100 ms of main-looper time lets the view lay out and report its size before the tests
        // read it.
        idleFor(100);
        return view;
    }

    private SplashAdController controller() {
        return ((SplashAdWrapper) ad).controller;
    }

    private static void idleFor(long ms) {
        // Moves the looper clock forward, so delayed posts such as the splash and fallback timers
        // run without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void attachedItRendersAtTheContainersDpSizeShowsAndTimesOverLeavingNothing() {
        load(2000L);
        assertEquals(List.of("load"), calls);
        View view = attach();
        // The host, surface and instance ids are read while the ad is showing, because after the
        // close the registries no longer hold them.
        int hostId = controller().hostId;
        InlineSurfaceHost host = SurfaceHostRegistry.findHost(hostId);
        int surfaceId = host.surfaceId;
        int instanceId = host.instanceId;
        assertEquals(List.of("load", "show", "validShow"), calls);
        float[] size = CoreAdFlow.splashSizes.get(surfaceId);
        // Under xxhdpi a dp is 3 px, so a view 1080 px wide must have been sent to the core as 360
        // wide.
        assertEquals(view.getWidth() / 3f, size[0], 0.01f);
        assertEquals(view.getHeight() / 3f, size[1], 0.01f);

        // The core's close comes from its worker; the splash is still released whole, on the main
        // thread.
        idleFor(BackendStandIn.SPLASH_MS);
        RuntimeTestSupport.await("the close", () -> view.getParent() == null);
        assertNull(controller().container);
        assertEquals(List.of("load", "show", "validShow", "timeOver"), calls);
        assertNull(SurfaceHostRegistry.findHost(hostId));
        // Releasing whole means the inline host, the runtime's surface entry and the engine
        // instance are all gone.
        assertNull(DirichletRuntime.getInstance().surfaceRegistry.get(surfaceId));
        assertTrue(!EngineStandIn.instances.containsKey(instanceId));

        // Its exposure, the time it showed, goes to the security module once it has gone.
        RuntimeTestSupport.await("the exposure", () -> !backend.exposures.isEmpty());
        assertEquals(ad.getMediaExtraInfo().get("adn_track_id"), backend.exposures.get(0).optString("track_id"));
        // The clock moved at least SPLASH_MS between the show and the close, so the recorded
        // duration cannot be shorter.
        assertTrue(backend.exposures.get(0).optLong("duration_ms") >= BackendStandIn.SPLASH_MS);
    }

    @Test
    public void aWinNoticeReachesTheBackendAndALossAfterDestroySendsNothing() throws InterruptedException {
        load(2000L);
        Map<String, Object> extras = ad.getMediaExtraInfo();
        // bidNotices is static, so the count is taken first and only notices added after it are
        // checked.
        int notices = BackendStandIn.bidNotices.size();
        // The win price is the load's own bid_price from the media extras.
        ad.sendWinNotification(Map.of("win_price", extras.get("bid_price")));
        RuntimeTestSupport.await("the notice", () -> BackendStandIn.bidNotices.size() > notices);
        JSONObject notice = BackendStandIn.bidNotices.get(notices);
        assertEquals("win", notice.optString("kind"));
        assertEquals(extras.get("adn_track_id"), notice.optString("track_id"));

        ad.destroy();
        ad.sendLossNotification(Map.of());
        // Nothing marks a notice that never comes, so the test waits real time and then checks
        // that the count grew by the win alone.
        Thread.sleep(300);
        assertEquals(notices + 1, BackendStandIn.bidNotices.size());
    }

    @Test
    public void aVideoErrorAfterTheShowShowsTheBackendsImageInTheFallbackUntilItsTimeIsOver() {
        // With space 2001 the video fails after it has shown, and the fallback takes over the same
        // container.
        load(2001L);
        View view = attach();
        assertEquals(List.of("load", "show"), calls);
        // The third entry is the fallback's own show, recorded once its image has loaded.
        RuntimeTestSupport.await("the fallback's image", () -> calls.size() == 3);
        SplashFallbackView fallback = controller().fallbackView;
        Bitmap image = fallback.imageHandle;
        assertEquals(BackendStandIn.IMAGE_WIDTH, image.getWidth());
        assertSame(image, ((BitmapDrawable) fallback.imageView.getDrawable()).getBitmap());
        assertSame(view, fallback.container);
        // Once the fallback holds the container, no engine instance is left.
        assertTrue(EngineStandIn.instances.isEmpty());

        // The extra 100 ms past the fallback's showing time lets its timer run. It ends the ad,
        // recycles the bitmap and detaches the view.
        idleFor(SplashFallbackView.SHOW_SECONDS * 1000L + 100);
        assertEquals(List.of("load", "show", "show", "timeOver"), calls);
        assertTrue(image.isRecycled());
        assertNull(view.getParent());
    }

    @Test
    public void aFailedOrEmptyImageUrlEndsTheFallbackOnItsTimeout() {
        backend.imagesUnavailable = true;
        load(2001L);
        attach();
        // 200 ms short of the timeout nothing has ended. The next 200 ms crosses it and the
        // time-over arrives.
        idleFor(SplashFallbackView.TIMEOUT_MS - 200);
        assertEquals(List.of("load", "show"), calls);
        idleFor(200);
        assertEquals(List.of("load", "show", "timeOver"), calls);

        // No fill: the load failed after its request, so the ad loads in fallback mode, no image.
        load(9999L);
        View view = attach();
        assertEquals(List.of("load"), calls);
        idleFor(SplashFallbackView.TIMEOUT_MS);
        assertEquals(List.of("load", "timeOver"), calls);
        assertNull(view.getParent());
    }

    @Test
    public void presentCodesFromMinus9360ToMinus9351CloseOtherNonPositiveOnesFallBackUntilInteraction() {
        load(2000L);
        SplashAdController controller = controller();
        // A positive code does not destroy the ad.
        controller.onErrorCode(1);
        assertTrue(!controller.destroyed.get());
        // -9360, at the bottom of the closing range, destroys the controller and frees its engine
        // instance.
        controller.onErrorCode(-9360);
        assertTrue(controller.destroyed.get());
        assertTrue(EngineStandIn.instances.isEmpty());

        load(2000L);
        controller = controller();
        // getSplashView alone gives the controller a container, so the fallback has somewhere to
        // go without layout.
        View view = ad.getSplashView(Robolectric.buildActivity(Activity.class).setup().get());
        // -9350 lies just above the closing range, so it moves the ad into the fallback in that
        // container.
        controller.onErrorCode(-9350);
        assertSame(view, controller.fallbackView.container);
        // Once the fallback is up, -9351, inside the closing range, still leaves the controller
        // alive.
        controller.onErrorCode(-9351);
        assertTrue(!controller.destroyed.get());
    }

    @Test
    public void aMissingCoreExportFailsTheLoadBeforeAnyInstance() {
        // init loads the core asynchronously, so the test waits for the module before it can
        // remove the export from it.
        RuntimeTestSupport.await("the core module", () -> EngineStandIn.module("core") != null);
        EngineStandIn.module("core").exports.remove("ad_present_splash_instance_v2");
        load(2000L);
        // The load fails with INTERNAL_ERROR and a message naming the missing export. No instance
        // is created.
        assertEquals(List.of("onError " + ErrorCodeEnum.INTERNAL_ERROR.getCode()
                + " Core Splash export missing: ad_present_splash_instance_v2"), calls);
        assertTrue(EngineStandIn.instances.isEmpty());
    }
}
