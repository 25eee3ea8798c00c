package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.tapsdk.tapad.internal.runtime.plugin.stub.BaseAdActivity;
import com.tapsdk.tapad.internal.runtime.plugin.stub.PortraitActivity;
import com.tapsdk.tapad.stubs.BackendStandIn;
import com.tapsdk.tapad.stubs.CoreAdFlow;
import com.tapsdk.tapad.stubs.EngineStandIn;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {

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

    /** Loads an ad for the space; the listener calls, and the ad's, go to calls. */
    private TapInterstitialAd load(long spaceId) {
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
                        calls.add("onError " + code + " " + message);
                    }
                });
        RuntimeTestSupport.await("the load's outcome", () -> !calls.isEmpty());
        return ad;
    }

    /** Shows the ad over an app activity, and starts the ad activity it asks for, as Android does. */
    private ActivityController<PortraitActivity> show(TapInterstitialAd ad) {
        ad.show(Robolectric.buildActivity(Activity.class).setup().get());
        Intent started = shadowOf(app).getNextStartedActivity();
        ActivityController<PortraitActivity> controller =
                Robolectric.buildActivity(PortraitActivity.class, started).setup();
        settle();
        return controller;
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void loadShowRenderAndCloseReleaseTheAd() {
        load(1000L);
        BaseAdActivity activity = show(ad).get();
        assertEquals(List.of("load", "show", "validShow"), calls);
        int instanceId = activity.instanceId;
        assertTrue(EngineStandIn.instances.containsKey(instanceId));

        CoreAdFlow.press(activity.surfaceId, "close");
        settle();
        assertEquals(List.of("load", "show", "validShow", "close"), calls);
        assertTrue(activity.isFinishing());
        assertTrue(!EngineStandIn.instances.containsKey(instanceId));
    }
}
