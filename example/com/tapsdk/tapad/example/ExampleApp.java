package com.tapsdk.tapad.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tapsdk.tapad.stubs.BackendStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the example host app under Robolectric, Android's stand-in host here: launches the
 * activity and runs its main looper until the example is done.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        // The backend the engine stand-in reaches; start() points the engine at it.
        BackendStandIn backend = BackendStandIn.start();
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        long deadline = System.currentTimeMillis() + 30_000;
        while (!activity.finished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        backend.stop();
        assertTrue("the example did not finish", activity.finished);
    }
}
