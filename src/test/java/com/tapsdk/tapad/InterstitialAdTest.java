/*
 * Robolectric tests drive an interstitial ad through the SDK's public API and check the callbacks
 * it gives, the engine instances and events it leaves, and what reaches the backend. Each test
 * gets a reset runtime, a started BackendStandIn and an initialised SDK. load records every
 * listener and interaction callback in calls as a string. show builds the ad activity from the
 * intent the SDK starts. settle then runs the main looper's posted work. The space id picks the
 * case: 1000 is a normal ad, 1001 carries a deeplink, 1002 makes the core fail on show, and 9999
 * gets no fill.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.internal.FallbackView;
import com.tapsdk.tapad.internal.FullscreenDialog;
import com.tapsdk.tapad.internal.InterstitialAdImpl;
import com.tapsdk.tapad.internal.LoadedInterstitialAd;
import com.tapsdk.tapad.internal.ionia.IoniaManager;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.plugin.LandingPageDialog;

import com.tapsdk.tapad.internal.runtime.plugin.stub.BaseAdActivity;
import com.tapsdk.tapad.internal.runtime.plugin.stub.PortraitActivity;
import com.tapsdk.tapad.stubs.BackendStandIn;
import com.tapsdk.tapad.stubs.CoreAdFlow;
import com.tapsdk.tapad.stubs.EngineStandIn;

import java.io.IOException;
import java.io.InputStream;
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
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list, so the test thread can read it while callbacks add to it.
     */
    final List<String> calls = new CopyOnWriteArrayList<>();
    private BackendStandIn backend;
    /**
     * The load listener sets this. Tests that keep several ads reassign it to choose which one
     * showTouchAndClose shows.
     */
    TapInterstitialAd ad;

    @Before
    public void setUp() throws IOException {
        // Runs before the backend starts and the SDK initialises, so no runtime state from an
        // earlier test carries over.
        RuntimeTestSupport.freshProcess();
        backend = BackendStandIn.start();
        TapAdSdk.init(app, new TapAdConfig.Builder().withMediaId(1001L).build());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Loads an ad for the space; the listener calls, and the ad's, go to calls. */
    TapInterstitialAd load(long spaceId) {
        // Clearing first means a test that loads twice sees only the second load's callbacks. It
        // also makes the non-empty check below wait for this load rather than an earlier one.
        calls.clear();
        TapAdSdk.createAdNative(app).loadInterstitialAd(new AdRequest.Builder().withSpaceId(spaceId).build(),
                new TapAdNative.InterstitialAdListener() {
                    @Override
                    public void onInterstitialAdLoad(TapInterstitialAd loaded) {
                        // Set before "load" is added, so once the await sees an entry the returned
                        // ad is already assigned.
                        ad = loaded;
                        calls.add("load");
                        // Registered inside the load callback, so callbacks from show onward land
                        // in the same list after "load".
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
                        // The code and message are joined into one string so a test can assert
                        // both exactly.
                        calls.add("onError " + code + " " + message);
                    }
                });
        // Returns on the first entry, whether "load" or "onError". After an error, ad keeps its
        // old value, which is null in a fresh test instance.
        RuntimeTestSupport.await("the load's outcome", () -> !calls.isEmpty());
        return ad;
    }

    /** Shows the ad over an app activity, and starts the ad activity it asks for, as Android does. */
    ActivityController<PortraitActivity> show(TapInterstitialAd ad) {
        ad.show(Robolectric.buildActivity(Activity.class).setup().get());
        // Robolectric does not launch activities itself, so the intent the SDK asked for is taken
        // from the application shadow and built by hand.
        Intent started = shadowOf(app).getNextStartedActivity();
        ActivityController<PortraitActivity> controller =
                Robolectric.buildActivity(PortraitActivity.class, started).setup();
        // Lets the render and the show callbacks posted after setup run before the caller asserts.
        settle();
        return controller;
    }

    static void settle() {
        // Runs every task due within one simulated second. The exposure tests rely on this second
        // when they check duration_ms >= 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void loadShowRenderAndCloseReleaseTheAd() {
        load(1000L);
        ActivityController<PortraitActivity> controller = show(ad);
        BaseAdActivity activity = controller.get();
        assertEquals(List.of("load", "show", "validShow"), calls);
        // Kept so the test can check that closing removes this instance from
        // EngineStandIn.instances.
        int instanceId = activity.instanceId;
        assertTrue(EngineStandIn.instances.containsKey(instanceId));

        CoreAdFlow.press(activity.surfaceId, "close");
        settle();
        assertEquals(List.of("load", "show", "validShow", "close"), calls);
        assertTrue(activity.isFinishing());
        assertTrue(!EngineStandIn.instances.containsKey(instanceId));
    }

    @Test
    public void aCoreFatalErrorHandsTheAdToTheTakeoverWhichBackCloses() {
        load(1002L);
        PortraitActivity activity = show(ad).get();
        // On space 1002 the core fails on show and the activity's takeover is active, so show is
        // reported but validShow never is.
        assertTrue(activity.fallbackActive);
        assertEquals(List.of("load", "show"), calls);
        // A resize under the takeover does not ask the trapped core to render again.
        int renders = CoreAdFlow.renders.size();
        // Narrows the container by 100 pixels to force a layout pass. The render count must stay
        // as it was.
        activity.container.layout(0, 0, activity.container.getWidth() - 100, activity.container.getHeight());
        settle();
        assertEquals(renders, CoreAdFlow.renders.size());

        // Back is the takeover's way out: it reports close and finishes the activity.
        activity.onBackPressed();
        settle();
        assertEquals(List.of("load", "show", "close"), calls);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noFillShowsTheDialogFallbackOverTheAppUntilItsCloseIsPressed() {
        load(9999L);
        // No fill still yields a loaded ad. Its show opens a dialog over the app activity rather
        // than starting an ad activity.
        assertEquals(List.of("load"), calls);
        ad.show(Robolectric.buildActivity(Activity.class).setup().get());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(List.of("load", "show"), calls);

        settle();
        View close = ((FullscreenDialog) dialog).owner.closeView;
        // The fallback's close control starts disabled and stays so through the one-second settle.
        assertTrue(!close.isEnabled());
        // Advancing by exactly CLOSE_LOCK_MS more is enough to enable it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FallbackView.CLOSE_LOCK_MS));
        assertTrue(close.isEnabled());
        close.performClick();
        assertEquals(List.of("load", "show", "close"), calls);
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void aClickOpensTheLandingPageWithTheAdsHeadersAndTellsTheCoreHowItOpened() {
        load(1000L);
        PortraitActivity activity = show(ad).get();
        // Read before the click so the landing page URL and header can be checked against this
        // ad's track id.
        Map<String, Object> extras = ad.getMediaExtraInfo();
        CoreAdFlow.press(activity.surfaceId, "click");
        settle();
        assertEquals("click", calls.get(calls.size() - 1));

        // The landing page is a fragment whose tag is the prefix plus the surface id plus "_1".
        Fragment page = activity.getFragmentManager().findFragmentByTag(
                "dirichlet_internal_webview_" + activity.surfaceId + "_1");
        WebView web = ((LandingPageDialog) page).webView;
        // The URL ends in /landing/ plus the track id, and the same id is sent as the X-Track-Id
        // header.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/landing/" + extras.get("adn_track_id")));
        assertEquals(extras.get("adn_track_id"), shadowOf(web).getLastAdditionalHttpHeaders().get("X-Track-Id"));
        // The engine must log an event with code 16 whose arguments end with this activity's
        // instance and surface ids.
        assertTrue(EngineStandIn.events.toString().contains(
                "16 [0, 1, 2, " + activity.instanceId + ", " + activity.surfaceId + "]"));
    }

    @Test
    public void aClickOnAnAdWithADeeplinkGoesToTheAppsHook() {
        List<Map<String, Object>> asked = new CopyOnWriteArrayList<>();
        // Registered before the load, so the click on the 1001 ad reaches the hook with its
        // params.
        TapAdSdk.setMediaPreConversionHook((context, params) -> asked.add(params));
        load(1001L);
        PortraitActivity activity = show(ad).get();
        CoreAdFlow.press(activity.surfaceId, "click");
        settle();
        assertEquals("tapadexample://ad/" + ad.getMediaExtraInfo().get("adn_track_id"), asked.get(0).get("link"));
        assertEquals(null, activity.getFragmentManager().findFragmentByTag(
                "dirichlet_internal_webview_" + activity.surfaceId + "_1"));
    }

    @Test
    public void aWinNoticeReachesTheBackendWithTheAppsEntries() {
        load(1000L);
        Map<String, Object> extras = ad.getMediaExtraInfo();
        // The notice carries bid_price as win_price, which the last assertion expects to be 100
        // for space 1000.
        ad.sendWinNotification(Map.of("win_price", extras.get("bid_price")));
        // bidNotices is static and collects every notice, so the test reads the newest one.
        RuntimeTestSupport.await("the notice", () -> !BackendStandIn.bidNotices.isEmpty());
        JSONObject notice = BackendStandIn.bidNotices.get(BackendStandIn.bidNotices.size() - 1);
        assertEquals("win", notice.optString("kind"));
        assertEquals(extras.get("adn_track_id"), notice.optString("track_id"));
        assertEquals(100L, notice.optJSONObject("extras").optLong("win_price"));
    }

    @Test
    public void presentCodesFromMinus9360ToMinus9351AreErrorsOtherNonPositiveOnesFallBack() {
        load(1000L);
        InterstitialAdImpl impl = ((LoadedInterstitialAd) ad).impl;
        // Code 1 is positive and records nothing. -9351 is the top of the error range and records
        // error, even before any show.
        impl.handleCoreError(1);
        impl.handleCoreError(-9351);
        assertEquals(List.of("load", "error"), calls);

        load(1000L);
        ad.show(Robolectric.buildActivity(Activity.class).setup().get());
        ((LoadedInterstitialAd) ad).impl.handleCoreError(-9350);
        settle();
        assertEquals(List.of("load", "show"), calls);
        assertTrue(ShadowDialog.getLatestDialog() instanceof FullscreenDialog);
    }

    @Test
    public void aMissingCoreExportFailsTheLoadBeforeAnyInstance() {
        // Waits until the core module exists before removing its render export.
        RuntimeTestSupport.await("the core module", () -> EngineStandIn.module("core") != null);
        EngineStandIn.module("core").exports.remove("ad_render_interstitial");
        load(1000L);
        // The load fails with INTERNAL_ERROR and a message naming the missing export, and no
        // engine instance is created.
        assertEquals(List.of("onError " + ErrorCodeEnum.INTERNAL_ERROR.getCode()
                + " Core Interstitial export missing: ad_render_interstitial"), calls);
        assertTrue(EngineStandIn.instances.isEmpty());
    }

    @Test
    public void aSecondShowIsAnErrorThatReleasesTheAd() {
        load(1000L);
        PortraitActivity activity = show(ad).get();
        // A second show while the first is on screen records error, finishes the ad activity and
        // releases the engine instance.
        ad.show(Robolectric.buildActivity(Activity.class).setup().get());
        settle();
        assertEquals(List.of("load", "show", "validShow", "error"), calls);
        assertTrue(activity.isFinishing());
        assertTrue(EngineStandIn.instances.isEmpty());
    }

    @Test
    public void theAdActivityTellsTheCoreItsLifecycleWhileTheCoreTakesEnvelopes() {
        load(1000L);
        ActivityController<PortraitActivity> controller = show(ad);
        PortraitActivity activity = controller.get();
        String ids = activity.instanceId + ", " + activity.surfaceId;
        // A copy of the current configuration, so the change carries the same orientation and
        // sizes the expected event lists.
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        // Cleared so only the lifecycle steps below appear, in order: pause 6, resume 7, trim 14
        // [40], low memory 14 [80], configuration 13, focus loss 12 with 2.
        EngineStandIn.events.clear();
        controller.pause().resume();
        activity.onTrimMemory(40);
        activity.onLowMemory();
        controller.configurationChange(config);
        controller.windowFocusChanged(false);
        assertEquals(List.of("6 [" + ids + "]", "7 [" + ids + "]", "14 [40]", "14 [80]",
                "13 [" + config.orientation + ", " + config.screenWidthDp + ", " + config.screenHeightDp + "]",
                "12 [" + ids + ", 2]").toString(), EngineStandIn.events.toString());

        // Without the envelope export, the same lifecycle steps log no events at all.
        EngineStandIn.module("core").exports.remove("wasm_dispatch_envelope");
        EngineStandIn.events.clear();
        controller.pause();
        activity.onTrimMemory(40);
        assertEquals(List.of().toString(), EngineStandIn.events.toString());
    }

    /** Shows the ad, touches its view, closes it and lets the ad activity go. */
    private void showTouchAndClose(int touches) {
        ActivityController<PortraitActivity> controller = show(ad);
        View view = controller.get().getWindow().getDecorView();
        for (int i = 0; i < touches; i++) {
            // Each touch is a down and an up at (10, 20) on the decor view, so touches counts
            // pairs.
            view.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 10f, 20f, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, 10f, 20f, 0));
        }
        CoreAdFlow.press(controller.get().surfaceId, "close");
        settle();
        // The activity is taken to destroyed after the close, and settled again, so the exposure
        // work that follows the close can finish.
        controller.pause().stop().destroy();
        settle();
    }

    @Test
    public void eachOfTwoPreloadedAdsReportsItsOwnExposureWithItsTouchesToTheBackend() {
        TapInterstitialAd first = load(1000L);
        // Both ads load before either is shown. Each load clears calls, so calls holds only the
        // second load's story.
        TapInterstitialAd second = load(1000L);
        ad = first;
        showTouchAndClose(1);
        ad = second;
        showTouchAndClose(4);
        // Exposures arrive asynchronously. The extra settle and size check confirm no third one
        // follows.
        RuntimeTestSupport.await("the exposures", () -> backend.exposures.size() == 2);
        settle();
        assertEquals(2, backend.exposures.size());
        TapInterstitialAd[] ads = {first, second};
        int[] touches = {1, 4};
        for (int i = 0; i < 2; i++) {
            Map<String, Object> extras = ads[i].getMediaExtraInfo();
            // Exposures are expected in show order, first ad then second, each with its own track
            // id, request uuid and touch count.
            JSONObject exposure = backend.exposures.get(i);
            assertEquals(extras.get("adn_track_id"), exposure.optString("track_id"));
            assertEquals(extras.get("req_uuid"), exposure.optString("request_uuid"));
            assertEquals(touches[i], exposure.optInt("touches"));
            // At least 1000 ms, because show idles one simulated second before the close.
            assertTrue(exposure.optLong("duration_ms") >= 1000L);
        }
        // No exposure session is left open after both ads close.
        assertTrue(IoniaManager.INSTANCE.sessions.isEmpty());
    }

    @Test
    public void theDialogFallbacksExposureOutlastsAFocusLossAndGoesOnceAtItsClose() {
        // Kept because the later load reassigns ad.
        TapInterstitialAd shown = load(1000L);
        ad.show(Robolectric.buildActivity(Activity.class).setup().get());
        // Drops the intent from this show, so the next show call takes the second ad's intent.
        shadowOf(app).getNextStartedActivity();
        ((LoadedInterstitialAd) ad).impl.handleCoreError(-9350);
        settle();
        FullscreenDialog dialog = (FullscreenDialog) ShadowDialog.getLatestDialog();
        // As Android does: the dialog has focus, then loses it while another ad shows and closes.
        dialog.onWindowFocusChanged(true);
        settle();
        dialog.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 10f, 20f, 0));
        // Losing focus must not end the dialog's exposure, so the second ad's full show and close
        // runs meanwhile.
        dialog.onWindowFocusChanged(false);
        load(1000L);
        showTouchAndClose(0);
        dialog.onWindowFocusChanged(true);
        // The one-second settle plus CLOSE_LOCK_MS gives the lower bound checked below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FallbackView.CLOSE_LOCK_MS));
        dialog.owner.closeView.performClick();

        RuntimeTestSupport.await("the exposures", () -> backend.exposures.size() == 2);
        settle();
        List<JSONObject> dialogs = backend.exposures.stream().filter(exposure -> exposure.optString("track_id")
                .equals(shown.getMediaExtraInfo().get("adn_track_id"))).toList();
        // Exactly one exposure has the dialog's track id, with the single touch made while it had
        // focus.
        assertEquals(1, dialogs.size());
        assertEquals(1, dialogs.get(0).optInt("touches"));
        assertTrue(dialogs.get(0).optLong("duration_ms") >= 1000L + FallbackView.CLOSE_LOCK_MS);
    }

    @Test
    public void aCorruptSecurityPackageLeavesSecurityNotReadyAndTheAdStillShowsAndCloses() throws IOException {
        byte[] securityPackage;
        try (InputStream in = app.getAssets().open(DirichletRuntime.SECURITY_PACKAGE_ASSET)) {
            securityPackage = in.readAllBytes();
        }
        // Changing one byte corrupts the package.
        securityPackage[12]++;
        // A new process, whose runtime starts with the corrupt package before the SDK's start.
        RuntimeTestSupport.await("the first start", () -> IoniaManager.INSTANCE.module != null);
        RuntimeTestSupport.freshProcess();
        // The runtime starts with the corrupt package before TapAdSdk.init and reports failure.
        assertFalse(DirichletRuntime.getInstance().initWithSecurityPackage(app, securityPackage));
        TapAdSdk.init(app, new TapAdConfig.Builder().withMediaId(1001L).build());

        load(1000L);
        showTouchAndClose(1);
        // The ad still loads, shows and closes as normal. Security stays not ready, no ionia
        // module loads and no exposure is sent.
        assertEquals(List.of("load", "show", "validShow", "close"), calls);
        assertFalse(DirichletRuntime.getInstance().securityReady);
        assertNull(EngineStandIn.module("ionia"));
        assertTrue(backend.exposures.isEmpty());
    }
}
