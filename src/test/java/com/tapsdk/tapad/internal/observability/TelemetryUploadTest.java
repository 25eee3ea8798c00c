/*
 * Drives the SDK end to end against a local BackendStandIn and checks the telemetry path. It
 * covers three cases: a queue persisted in SharedPreferences before start is drained, a fact
 * logged through Observability reaches the backend exactly once even across a refused upload, and
 * an uncaught thread error is reported while the handler installed before the SDK still runs. Each
 * test begins with RuntimeTestSupport.freshProcess and a new backend, which is stopped afterwards,
 * so counters and the persisted queue do not carry between tests. awaitQueueEmpty polls the shadow
 * bridge's "tap_adn" queue, so counts are taken only after retries have ended.
 */
package com.tapsdk.tapad.internal.observability;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.tapsdk.tapad.RuntimeTestSupport;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdSdk;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.stubs.BackendStandIn;
import com.tapsdk.tapad.stubs.ShadowRustTelemetryBridge;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Telemetry goes out, once the core's config names the backend, as TelemetryDispatcher sends it. */
@RunWith(RobolectricTestRunner.class)
public class TelemetryUploadTest {

    private final Context context = RuntimeEnvironment.getApplication();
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

    private void startSdk() {
        TapAdSdk.init(context, new TapAdConfig.Builder().withMediaId(1001L).build());
        // init does not wait for the core to load, so every later step first waits for the "core"
        // module to avoid racing that load.
        RuntimeTestSupport.await("core module", () -> DirichletRuntime.getInstance().getLoadedModule("core") != null);
    }

    private static void awaitQueueEmpty() {
        RuntimeTestSupport.await("an empty queue", () -> ShadowRustTelemetryBridge.queued("tap_adn").isEmpty());
    }

    @Test
    public void malformedBatchIsDroppedAndAFactOutlivesAnOutageToArriveOnce() {
        // A queue an earlier process left, holding an entry the backend refuses as malformed.
        context.getSharedPreferences("tapad_rust_telemetry_queue", Context.MODE_PRIVATE).edit()
                .putString("queue_tap_adn", "[{\"kind\":\"unknown\",\"name\":\"x\",\"fields\":{\"probe\":\"stale\"}}]")
                .commit();
        startSdk();
        // The stale entry must have been sent or dropped before counting: an empty queue together
        // with zero "stale" entries at the backend means it was discarded rather than kept for
        // retry.
        RuntimeTestSupport.await("the first uploads", () -> !backend.telemetryBatches.isEmpty());
        awaitQueueEmpty();
        assertEquals(0, backend.telemetryEntries("stale"));

        // While the backend refuses uploads the fact has to stay queued; waiting for
        // telemetryRefused proves at least one attempt failed before the outage ends.
        backend.telemetryUnavailable = true;
        Observability.logFact(99, Map.of("probe", "outage"));
        RuntimeTestSupport.await("a refused upload", () -> backend.telemetryRefused.get() > 0);
        backend.telemetryUnavailable = false;
        RuntimeTestSupport.await("the fact", () -> backend.telemetryEntries("outage") > 0);
        awaitQueueEmpty();
        // The check is exactly one rather than at least one: the refused attempt and its retry
        // must not produce a duplicate.
        assertEquals(1, backend.telemetryEntries("outage"));
    }

    @Test
    public void uncaughtErrorIsReportedAndTheEarlierHandlerRunsOnce() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        AtomicInteger earlier = new AtomicInteger();
        // A counting handler plays the app's earlier handler and is installed before the SDK
        // starts, so the SDK finds it already in place.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> earlier.incrementAndGet());
        try {
            startSdk();
            // The crash is triggered only after the backend has seen a config request, the
            // precondition named in the class comment.
            RuntimeTestSupport.await("the config", () -> !backend.configRequests.isEmpty());
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("crash probe");
            });
            crashing.start();
            crashing.join();
            RuntimeTestSupport.await("the crash fact", () -> backend.telemetryEntries("crash probe") > 0);
            assertEquals(1, earlier.get());
        } finally {
            // Restored in finally so a failed assertion cannot leave the counting handler
            // installed for later tests.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
