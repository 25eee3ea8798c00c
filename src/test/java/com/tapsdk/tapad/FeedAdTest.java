/*
 * Robolectric tests of the feed ad path: SDK start, load, inline rendering, event routing and
 * destroy. Each test checks what BackendStandIn recorded, what EngineStandIn holds, and what
 * CoreAdFlow saw. Listener calls go into calls as strings, so one assertEquals checks both which
 * calls came and their order. Main-looper work is advanced by hand through settle.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.internal.FeedAd;
import com.tapsdk.tapad.internal.runtime.plugin.LandingPageDialog;
import com.tapsdk.tapad.stubs.BackendStandIn;
import com.tapsdk.tapad.stubs.CoreAdFlow;
import com.tapsdk.tapad.stubs.EngineStandIn;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class FeedAdTest {

    /**
     * A concurrent list, because listener calls may land off the test thread while await and the
     * assertions read it.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private ActivityController<Activity> host;
    private BackendStandIn backend;
    private List<TapFeedAd> items;

    @Before
    public void setUp() throws IOException {
        RuntimeTestSupport.freshProcess();
        backend = BackendStandIn.start();
        // setup takes the activity through create, start and resume, so the SDK gets a live host
        // activity.
        host = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void start() {
        AtomicBoolean ready = new AtomicBoolean();
        TapAdSdk.init(host.get(), new TapAdConfig.Builder().withMediaId(1001L).build(), new Callback() {
            public void onSuccess() { ready.set(true); }
            public void onError(com.tapsdk.tapad.exceptions.AdException e) { }
        });
        // Blocks until onSuccess sets ready. onError is ignored, so a failed start leaves ready
        // false for the await.
        RuntimeTestSupport.await("the start", ready::get);
    }

    /** Loads a batch for the space; each item's listener calls go to calls as "<item> <call>". */
    private void load(long spaceId) {
        TapAdSdk.createAdNative(host.get()).loadFeedAd(new AdRequest.Builder().withSpaceId(spaceId).build(),
                new TapAdNative.FeedAdListener() {
                    @Override
                    public void onFeedAdLoad(List<TapFeedAd> ads) {
                        items = ads;
                        calls.add("load " + ads.size());
                        for (TapFeedAd ad : ads) {
                            // Each listener records its item's itemId, so entries read like "2
                            // show" and name the item that got the call.
                            String item = String.valueOf(((FeedAd) ad).itemId);
                            ad.setInteractionListener(new TapFeedAd.FeedAdInteractionListener() {
                                public void onAdShow() { calls.add(item + " show"); }
                                public void onAdClick() { calls.add(item + " click"); }
                            });
                        }
                    }

                    @Override
                    public void onError(int code, String message) {
                        calls.add("onError " + code + " " + message);
                    }
                });
        // Waits for the first entry, load or onError, because the listener may be called after
        // loadFeedAd returns.
        RuntimeTestSupport.await("the load's outcome", () -> !calls.isEmpty());
    }

    private int instanceId() {
        // Both items share one loader, so the first item's instance id is the whole batch's.
        return ((FeedAd) items.get(0)).loader.instanceRef.get().instanceId;
    }

    private static void settle() {
        // Runs main-looper work due within one second, so posted callbacks finish before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void twoItemsLoadInOrderFromTheBackendsAnswer() {
        start();
        load(1100L);
        assertEquals(List.of("load 2"), calls);
        // The regex cuts "Ad " and "-1" from the first title, e.g. "Ad abc-1" gives abc. The
        // second item must carry the same track id with -2.
        String trackId = items.get(0).getTitle().replaceAll("^Ad (.*)-1$", "$1");
        assertEquals("Ad " + trackId + "-2", items.get(1).getTitle());
        assertEquals("Sponsored, item 2 of space 1100", items.get(1).getDescription());
        assertEquals(List.of(System.getProperty(BackendStandIn.URL_PROPERTY) + "/images/" + trackId + "-1.png"),
                items.get(0).getImageUrls());
        assertFalse(((FeedAd) items.get(0)).fallback);
    }

    @Test
    public void noFillAfterTheRequestGivesOneExtremeFallbackItemThatNeverCallsTheEngine() {
        start();
        // For space 9999 a single fallback item is expected, and no engine instance is created.
        load(9999L);
        settle();
        assertEquals(List.of("load 1"), calls);
        FeedAd fallback = (FeedAd) items.get(0);
        assertTrue(fallback.fallback);
        assertTrue(EngineStandIn.instances.isEmpty());
        // The fallback's image URL ends in the drawable's resource id.
        assertTrue(fallback.getImageUrls().get(0).endsWith("/" + R.drawable.tapad_feed_extreme_fallback));

        host.get().setContentView(fallback.getAdView());
        // A click on the fallback shows its image but adds no media item and no listener call.
        fallback.getAdClickPassiveListener().adCreativePassiveClick();
        settle();
        assertTrue(((ImageView) ((ViewGroup) fallback.getAdView()).getChildAt(0)).getDrawable() != null);
        assertTrue(CoreAdFlow.mediaItems.isEmpty());
        assertEquals(List.of("load 1"), calls);
        fallback.destroy();
        // destroy detaches the ad view from the activity's content.
        assertNull(fallback.getAdView().getParent());
    }

    @Test
    public void aLoadBeforeTheStartFailsWithOnError() {
        // No start happens here, so the load fails at once with the runtime error.
        load(1100L);
        assertEquals(List.of("onError " + ErrorCodeEnum.INTERNAL_ERROR.getCode() + " Runtime not initialized"), calls);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void attachingAnItemsContainerRendersItsMediaInlineAtTheContainersDpSize() throws Exception {
        start();
        load(1100L);
        // At xhdpi one dp is 2 px, so the 600 x 300 px container must render at 300 x 150 dp.
        host.get().setContentView(items.get(1).getAdView(), new ViewGroup.LayoutParams(600, 300));
        // As Android does for the app's shown window: visible (Robolectric leaves it GONE), focused.
        host.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        host.windowFocusChanged(true);
        RuntimeTestSupport.await("the media's render", () -> !CoreAdFlow.mediaRenders.isEmpty());
        settle();
        JSONObject render = CoreAdFlow.mediaRenders.get(0);
        assertEquals(2, render.getInt("item_id"));
        assertEquals(300.0, render.getDouble("width"), 0.01);
        assertEquals(150.0, render.getDouble("height"), 0.01);
        // Rendering item 2 also fires its show, once.
        assertEquals(List.of("load 2", "2 show"), calls);

        // A re-attach while the media's host still follows the container presents nothing new.
        host.get().setContentView(new android.widget.FrameLayout(host.get()));
        host.get().setContentView(items.get(1).getAdView(), new ViewGroup.LayoutParams(600, 300));
        settle();
        // mediaItems staying at 1 is the check that nothing was presented a second time.
        assertEquals(1, CoreAdFlow.mediaItems.size());
    }

    @Test
    public void passiveClickAndShowReachTheBackendAndTheItemAndTheClickOpensTheLandingPage() {
        start();
        load(1100L);
        TapFeedAd.AdClickPassiveListener passive = items.get(0).getAdClickPassiveListener();
        // Drives show and click through the passive listener. Both must reach item 1's listener
        // and the backend's adEvents.
        passive.adPassiveShow();
        passive.adCreativePassiveClick();
        // substring(3) drops "Ad " and keeps the track id with its -1 suffix; that is the value
        // click reports are matched on.
        RuntimeTestSupport.await("the click's report", () -> BackendStandIn.adEvents.stream().anyMatch(
                e -> e.optString("track_id").equals(items.get(0).getTitle().substring(3))
                        && e.optString("type").equals("click")));
        settle();
        assertEquals(List.of("load 2", "1 show", "1 click"), calls);
        // The show's report may land after the click's, so the click is looked up as awaited.
        JSONObject click = BackendStandIn.adEvents.stream().filter(e -> e.optString("type").equals("click")
                && e.optString("track_id").equals(items.get(0).getTitle().substring(3))).findFirst().get();
        assertEquals("creative", click.optString("role"));
        assertEquals(1001L, click.optLong("media_id"));

        // Looked up by the fragment tag the landing page is added under. Its WebView must have
        // been asked to load a /landing/ URL.
        Fragment page = host.get().getFragmentManager().findFragmentByTag("dirichlet_internal_webview_-1_1");
        WebView web = ((LandingPageDialog) page).webView;
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("/landing/"));
    }

    @Test
    public void anItemEventReachesItsItemWhileOneWithoutAnItemIdAndLateErrorsAreDropped() {
        start();
        load(1100L);
        int instanceId = instanceId();
        // Only this event has a known item id, so only "2 click" is recorded. A missing item id or
        // the unknown id 7 is dropped, and the late onError and onCoreRuntimeFatal neither reach a
        // listener nor release the instance.
        EngineStandIn.emit(instanceId, "onAdClick", "{\"item_id\":2}");
        EngineStandIn.emit(instanceId, "onAdClick", "{}");
        EngineStandIn.emit(instanceId, "onAdShow", "{\"item_id\":7}");
        EngineStandIn.emit(instanceId, "onError", "{\"code\":1,\"message\":\"late\"}");
        EngineStandIn.emit(instanceId, "onCoreRuntimeFatal", "{}");
        settle();
        assertEquals(List.of("load 2", "2 click"), calls);
        assertTrue(EngineStandIn.instances.containsKey(instanceId));
    }

    @Test
    public void destroyingTheItemsReleasesTheInstanceOnceTheLastIsGone() {
        start();
        load(1100L);
        int instanceId = instanceId();
        FeedAd first = (FeedAd) items.get(0);
        // Destroying the same item twice counts once, and the instance lives on while item 2
        // remains.
        items.get(0).destroy();
        items.get(0).destroy();
        assertTrue(EngineStandIn.instances.containsKey(instanceId));
        assertFalse(first.loader.destroyed.get());

        items.get(1).destroy();
        // The last destroy releases the engine instance and marks the shared loader destroyed. A
        // click emitted afterwards reaches no listener.
        assertFalse(EngineStandIn.instances.containsKey(instanceId));
        assertTrue(first.loader.destroyed.get());
        EngineStandIn.emit(instanceId, "onAdClick", "{\"item_id\":2}");
        settle();
        assertEquals(List.of("load 2"), calls);
    }
}
