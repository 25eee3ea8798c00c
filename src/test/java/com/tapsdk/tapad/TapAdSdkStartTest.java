/*
 * Checks TapAdSdk.init: the runtime boots with the baseline core, a second start reuses it, and
 * the ionia module loads beside the core. Publisher settings reach the core whether they are set
 * before or after the start. A debug start logs its diagnostics. Each test begins from
 * RuntimeTestSupport.freshProcess. It then waits on the init callback, on the engine's module map
 * or on the log, since the start completes asynchronously.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tapsdk.tapad.exceptions.AdException;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.RuntimeSettings;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.storage.TapCachePrefs;
import com.tapsdk.tapad.stubs.EngineStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TapAdSdkStartTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        RuntimeTestSupport.freshProcess();
    }

    /**
     * The callback counts successes and keeps the last error, so a test can start twice and wait
     * for the second success.
     */
    private void start(AtomicInteger successes, AtomicReference<AdException> error) {
        TapAdSdk.init(context, new TapAdConfig.Builder().withMediaId(1001L).build(), new Callback() {
            @Override
            public void onSuccess() {
                successes.incrementAndGet();
            }

            @Override
            public void onError(AdException e) {
                error.set(e);
            }
        });
    }

    @Test
    public void startBootsTheRuntimeWithTheBaselineCoreAndASecondStartReusesIt() {
        AtomicInteger successes = new AtomicInteger();
        AtomicReference<AdException> error = new AtomicReference<>();
        start(successes, error);
        // Waiting for either outcome makes a failed start end the wait at once, and the next
        // assertion shows its error.
        RuntimeTestSupport.await("core module", () -> successes.get() == 1 || error.get() != null);
        assertEquals(null, error.get());

        DirichletRuntime runtime = DirichletRuntime.getInstance();
        assertTrue(runtime.loadedBundles.contains("core"));
        // Version 1 is the core bundle the engine holds after a start.
        assertEquals(1L, EngineStandIn.bundles.get("core").version);
        WasmModule core = runtime.getLoadedModule("core");
        assertNotNull(core);
        assertTrue(core.hasExport("ad_create_instance"));

        start(successes, error);
        RuntimeTestSupport.await("second start", () -> successes.get() == 2 || error.get() != null);
        // The second start hands back the same module object instead of loading the core again.
        assertSame(core, runtime.getLoadedModule("core"));
        // The start loads the security module beside the core, each once.
        RuntimeTestSupport.await("security module", () -> runtime.getLoadedModule("ionia") != null);
        // Exactly two modules were loaded, core and ionia, so neither loaded twice.
        assertEquals(2, EngineStandIn.modules.size());
    }

    @Test
    public void publisherSettingsReachTheCoreWhetherSetBeforeOrAfterTheStart() throws Exception {
        // A setting made before any start is kept and delivered to the core once it loads.
        RuntimeSettings.updateSetting("channel", "before");
        AtomicInteger successes = new AtomicInteger();
        start(successes, new AtomicReference<>());
        // The core receives settings as JSON, read here by coreSetting.
        RuntimeTestSupport.await("core settings", () -> coreSetting("channel").equals("before"));

        RuntimeSettings.updateSetting("channel", "after");
        RuntimeTestSupport.await("updated core settings", () -> coreSetting("channel").equals("after"));
    }

    @Test
    public void debugStartLogsItsDiagnosticsAndTheCacheWritesAfterIt() {
        // enableDebug makes the start log INIT_START and INIT_SUCCESS under the DirichletDiag tag.
        TapAdSdk.init(context, new TapAdConfig.Builder().withMediaId(1001L).enableDebug(true).build());
        RuntimeTestSupport.await("diagnostics", () -> ShadowLog.getLogsForTag("DirichletDiag").size() == 2);
        List<String> events = new ArrayList<>();
        // Only the first space-separated token, the event field, is compared.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DirichletDiag")) events.add(item.msg.split(" ")[0]);
        assertEquals(List.of("event=INIT_START", "event=INIT_SUCCESS"), events);

        // A cache write after the start lands in the "tap_cache" shared preferences.
        TapCachePrefs.getInstance().markPermissionRequested();
        assertTrue(context.getSharedPreferences("tap_cache", Context.MODE_PRIVATE).getBoolean("permission_requested", false));
    }

    private static String coreSetting(String key) {
        EngineStandIn.Module core = EngineStandIn.module("core");
        // An empty string while the core is absent or has no settings lets await keep polling
        // instead of throwing.
        if (core == null || core.publisherSettings == null) return "";
        try {
            return new JSONObject(core.publisherSettings).optString(key);
        } catch (Exception e) {
            return "";
        }
    }
}
