/*
 * Runs the SDK against BackendStandIn and checks what follows the core's config exchange. That
 * covers the device info sent under the app's controller, the collection policy the answer
 * applies, assignment deliveries written to the ledger and uploaded once, and bundle updates
 * downloaded from the backend. startSdk initialises with media id 1001 and an optional controller
 * and waits for the core module, so every check starts after boot. The bundle tests build or patch
 * archives with the version as a little-endian long at offset 80, then read the registry, the slot
 * files and EngineStandIn to see which versions were staged and which were loaded.
 */
package com.tapsdk.tapad.internal.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import com.tapsdk.tapad.RuntimeTestSupport;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.TapAdSdk;
import com.tapsdk.tapad.internal.platform.ForegroundMonitor;
import com.tapsdk.tapad.internal.runtime.bundle.BundleFileSlots;
import com.tapsdk.tapad.internal.runtime.bundle.BundlePreloader;
import com.tapsdk.tapad.internal.runtime.bundle.BundleVersionRegistry;
import com.tapsdk.tapad.stubs.BackendStandIn;
import com.tapsdk.tapad.stubs.EngineStandIn;
import com.tapsdk.tapad.stubs.ShadowRustTelemetryBridge;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the core's config from the backend sets going: consent, the assignment ledger, bundle updates. */
@RunWith(RobolectricTestRunner.class)
public class RuntimeConfigTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final BundleVersionRegistry registry = new BundleVersionRegistry(context);
    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        RuntimeTestSupport.freshProcess();
        backend = BackendStandIn.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void startSdk(TapAdCustomController controller) {
        TapAdSdk.init(context, new TapAdConfig.Builder().withMediaId(1001L).withCustomController(controller).build());
        RuntimeTestSupport.await("core module", () -> DirichletRuntime.getInstance().getLoadedModule("core") != null);
    }

    @Test
    public void configRequestCarriesDeviceInfoUnderTheControllerAndTheAnsweredPolicyApplies() throws Exception {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        backend.collectionPolicy.put("collect_installed_apps", false);
        startSdk(new TapAdCustomController() {
            @Override
            public boolean isCanUseAndroidId() {
                return false;
            }
        });
        RuntimeTestSupport.await("the config request", () -> !backend.configRequests.isEmpty());
        JSONObject device = backend.configRequests.get(0).getJSONObject("device");
        // The controller denies Android ID, so it goes out empty. Installed packages are still
        // reported as enabled because the policy turning them off arrives only with the config
        // answer.
        assertEquals("", device.getJSONObject("dynamic").getString("android_id"));
        assertEquals(true, device.getJSONObject("dynamic").getBoolean("media_enable_installed_packages"));
        assertEquals(1, device.getJSONObject("static").getInt("os_type"));
        // This is polled rather than asserted at once, since the answered policy is applied only
        // after the response has been processed.
        RuntimeTestSupport.await("the policy", () -> !ConsentManager.canUseInstalledApps());
    }

    @Test
    public void assignmentIsDeliveredOnceAndSettled() {
        // The experiment is keyed by media id 1001, the one startSdk uses, so the config answer
        // carries an assignment for this app.
        backend.experiments.put(1001L, List.of("feed_layout"));
        startSdk(null);
        // String.valueOf turns a null ledger into the text "null", so the wait keeps polling
        // instead of throwing before anything is stored.
        RuntimeTestSupport.await("the ledger", () -> String.valueOf(AssignmentStore.readLedger(context)).contains("asg_v1_feed_layout_"));

        // An activity is started before waiting for the assignment event to reach the backend and
        // for the ledger to empty of asg_v1_ entries.
        Robolectric.buildActivity(Activity.class).setup();
        RuntimeTestSupport.await("the assignment event", () -> backend.telemetryEntries("306d9f00") > 0);
        RuntimeTestSupport.await("the settled ledger", () -> !AssignmentStore.readLedger(context).contains("asg_v1_"));
        int facts = EngineStandIn.facts.size();
        // One more event is reported, then the test waits for a later fact and an empty queue,
        // which gives any second send of the assignment time to happen before the count.
        ForegroundMonitor.INSTANCE.reportEvent(1, null);
        RuntimeTestSupport.await("a later fact", () -> EngineStandIn.facts.size() > facts);
        RuntimeTestSupport.await("an empty queue", () -> ShadowRustTelemetryBridge.queued("tap_adn").isEmpty());
        assertEquals(1, backend.telemetryEntries("306d9f00"));
    }

    private static byte[] bundle(long version, String payload) {
        byte[] json = payload.getBytes(StandardCharsets.UTF_8);
        // The int at 76 is 8 plus the payload length, the byte count from offset 80 to the end;
        // position(88) moves past the header before the JSON is appended.
        return ByteBuffer.allocate(88 + json.length).order(ByteOrder.LITTLE_ENDIAN)
                .put("DRCH".getBytes(StandardCharsets.US_ASCII)).putShort(4, (short) 1).putShort(6, (short) 1)
                .putInt(76, 8 + json.length).putLong(80, version).position(88).put(json).array();
    }

    @Test
    public void newerStyleLoadsInTheSameProcessAndNewerCoreOnTheNextBoot() throws Exception {
        byte[] core;
        try (InputStream in = context.getAssets().open("dirichlet/bundles/core.drch")) {
            core = in.readAllBytes();
        }
        // wrap shares the array, so writing 2 at offset 80 patches the shipped core's version in
        // place, and the backend serves the same core as version 2.
        ByteBuffer.wrap(core).order(ByteOrder.LITTLE_ENDIAN).putLong(80, 2L);
        backend.bundleFiles.put("core.drch", core);
        backend.bundleFiles.put("style.drch", bundle(2L, "{\"id\":\"style\"}"));
        startSdk(null);
        RuntimeTestSupport.await("style v2", () -> EngineStandIn.bundles.containsKey("style"));
        assertEquals(2L, EngineStandIn.bundles.get("style").version);
        // Style v2 is loaded in this process, but core v2 is only staged, so the engine keeps
        // running core 1 until the next boot.
        RuntimeTestSupport.await("core v2 staged", () -> registry.getStagedVersion("core") == 2L);
        assertEquals(1L, EngineStandIn.bundles.get("core").version);

        // A second freshProcess followed by startSdk acts as the next boot, and that is when the
        // staged core is promoted.
        RuntimeTestSupport.freshProcess();
        startSdk(null);
        assertEquals(2L, EngineStandIn.bundles.get("core").version);
        assertEquals(2L, EngineStandIn.bundles.get("style").version);
    }

    @Test
    public void corruptedDownloadStagesNothing() throws Exception {
        backend.corruptDownloads = true;
        backend.bundleFiles.put("style.drch", bundle(2L, "{\"id\":\"style\"}"));
        startSdk(null);
        RuntimeTestSupport.await("the download", () -> backend.bundleDownloads.get() > 0);
        // An empty task is submitted to the preloader's executor and waited on, so work already
        // queued there can finish before the checks below.
        BundlePreloader.instance.executor.submit(() -> { }).get();
        assertFalse(new BundleFileSlots(context, "style").slotFile("candidate.drch").exists());
        assertEquals(0L, registry.getStagedVersion("style"));
        assertFalse(EngineStandIn.bundles.containsKey("style"));
    }
}
