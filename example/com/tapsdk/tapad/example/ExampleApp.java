package com.tapsdk.tapad.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.tapsdk.tapad.internal.runtime.plugin.stub.BaseAdActivity;
import com.tapsdk.tapad.stubs.BackendStandIn;
import com.tapsdk.tapad.stubs.CoreAdFlow;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the example host app under Robolectric, Android's stand-in host here: launches the
 * activity and runs its main looper until the example is done, starting the activities the SDK
 * asks for and, in the shown ad, pressing its close control as the user would. A splash in the
 * app's layout ends by itself when its time is over.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        // The backend the engine stand-in reaches; start() points the engine at it.
        BackendStandIn backend = BackendStandIn.start();
        // As Android does, the app's windows are visible and the launched activity has the focus;
        // an ad drawn in the app's own layout (a splash, a feed item's media) shows only then.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().windowFocusChanged(true).get();
        long deadline = System.currentTimeMillis() + 30_000;
        while (!activity.finished && System.currentTimeMillis() < deadline) {
            // The app's clock runs with the loop, so timed ad events (a splash's time over) come.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
            if (started != null) {
                // As Android would, starts the ad activity the SDK asked for; its viewport settles
                // and the core renders the ad. Then the user presses the ad's close control.
                BaseAdActivity adActivity = (BaseAdActivity) Robolectric.buildActivity(Class.forName(
                        started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                CoreAdFlow.press(adActivity.surfaceId, "close");
            }
            Thread.sleep(10);
        }
        backend.stop();
        System.clearProperty("robolectric.areWindowsMarkedVisible");
        assertTrue("the example did not finish", activity.finished);
    }
}
