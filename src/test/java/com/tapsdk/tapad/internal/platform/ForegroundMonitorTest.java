/*
 * Checks what the core is told when activities start and stop, using Robolectric activity
 * controllers and the facts collected by EngineStandIn. The fact helper scans every collected fact
 * and returns the last one with a given fact_code, so repeated facts of one code are read as their
 * latest. One test starts the SDK before any activity and expects a code 2 fact on start and a
 * code 3 fact after pause and stop, each carrying screen_off. The other starts the SDK inside the
 * first activity's onCreate and expects exactly one code 2 fact, naming that activity.
 */
package com.tapsdk.tapad.internal.platform;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.tapsdk.tapad.RuntimeTestSupport;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdSdk;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.stubs.EngineStandIn;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ForegroundMonitorTest {

    @Before
    public void setUp() {
        RuntimeTestSupport.freshProcess();
    }

    /** The last fact of the code the core was given, or null. */
    private static JSONObject fact(int code) {
        JSONObject last = null;
        for (JSONObject fact : EngineStandIn.facts) {
            // The loop keeps overwriting instead of returning the first match, so the latest fact
            // of that code wins.
            if (fact.optInt("fact_code") == code) last = fact;
        }
        return last;
    }

    @Test
    public void activityStartAndStopGiveTheCoreForegroundThenBackgroundWithTheScreenState() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TapAdSdk.init(app, new TapAdConfig.Builder().withMediaId(1001L).build());
        RuntimeTestSupport.await("core module", () -> DirichletRuntime.getInstance().getLoadedModule("core") != null);

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        RuntimeTestSupport.await("foreground fact", () -> fact(2) != null);
        assertEquals(false, fact(2).getBoolean("screen_off"));
        assertEquals(Activity.class.getName(), fact(2).getString("activity_name"));

        // The screen-off broadcast is sent before the activity stops, so the code 3 fact is
        // expected to carry screen_off true while the earlier code 2 fact carried false.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        activity.pause().stop();
        // Runs main-looper tasks due within the next second, since the effects of the stop may be
        // posted to the main thread rather than done inline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RuntimeTestSupport.await("background fact", () -> fact(3) != null);
        assertEquals(true, fact(3).getBoolean("screen_off"));
        assertEquals(1, fact(3).getInt("product_id"));
    }

    /** An app's first activity that starts the SDK in its onCreate. */
    public static class LauncherActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // init is called while this activity is still being created, before it has started, so
            // the one foreground fact for it has to come from the start that follows.
            TapAdSdk.init(this, new TapAdConfig.Builder().withMediaId(1001L).build());
        }
    }

    @Test
    public void aStartInTheFirstActivitysOnCreateGivesTheCoreThatActivityInTheForegroundOnce() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        RuntimeTestSupport.await("foreground fact", () -> fact(2) != null);
        // Idling a further second before counting gives any duplicate code 2 fact time to appear,
        // so the count of one means something.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, EngineStandIn.facts.stream().filter(fact -> fact.optInt("fact_code") == 2).count());
        assertEquals(LauncherActivity.class.getName(), fact(2).optString("activity_name"));
    }
}
