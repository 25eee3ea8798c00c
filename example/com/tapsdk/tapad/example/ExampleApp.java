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
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example host app under Robolectric, Android's stand-in host here: launches the
 * activity and runs its main looper until the example is done, starting the activities the SDK
 * asks for and, in the shown ad, pressing its close control as the user would.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        // The backend the engine stand-in reaches; start() points the engine at it.
        BackendStandIn backend = BackendStandIn.start();
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        // As Android does for the app's shown window: visible (Robolectric leaves it GONE) and
        // focused, so an ad's media shown inline in it renders.
        controller.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        controller.windowFocusChanged(true);
        ExampleActivity activity = controller.get();
        long deadline = System.currentTimeMillis() + 30_000;
        while (!activity.finished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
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
        assertTrue("the example did not finish", activity.finished);
    }
}
