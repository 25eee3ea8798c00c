package com.tapsdk.tapad.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tapsdk.tapad.internal.runtime.plugin.stub.BaseAdActivity;
import com.tapsdk.tapad.internal.runtime.view.CanvasView;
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
 * asks for and, in the shown ad, tapping its canvas, then pressing its close control as the user
 * would. A splash in the app's layout ends by itself when its time is over.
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
        // setup() takes the activity through create, start and resume; window focus is granted
        // only after that.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().windowFocusChanged(true).get();
        // A wall-clock bound, so a stalled chain fails the assertion instead of hanging the test.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!activity.finished && System.currentTimeMillis() < deadline) {
            // The app's clock runs with the loop, so timed ad events (a splash's time over) come.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // getNextStartedActivity removes the intent it returns, so each ad activity is built
            // only once.
            Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
            if (started != null) {
                // As Android would, starts the ad activity the SDK asked for; its viewport settles
                // and the core renders the ad. The user taps the ad's canvas, if it has one, and
                // sees its landing page open; then the user presses the ad's close control.
                BaseAdActivity adActivity = (BaseAdActivity) Robolectric.buildActivity(Class.forName(
                        started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
                // One second of looper time lets the viewport settle and the core render before
                // any input.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                // The wait ends once the ad activity holds any fragment, or at the deadline.
                // idle() runs the queued main-looper work while the sleep gives other threads
                // time.
                if (tapCanvas(adActivity)) {
                    while (adActivity.getFragmentManager().getFragments().isEmpty()
                            && System.currentTimeMillis() < deadline) {
                        shadowOf(Looper.getMainLooper()).idle();
                        Thread.sleep(10);
                    }
                }
                // Close is pressed whether or not a canvas was tapped, through the activity's
                // surfaceId.
                CoreAdFlow.press(adActivity.surfaceId, "close");
            }
            // A short real sleep between passes gives the executor and backend threads time to
            // progress.
            Thread.sleep(10);
        }
        backend.stop();
        // The visibility property is cleared so that it does not carry over into later tests.
        System.clearProperty("robolectric.areWindowsMarkedVisible");
        assertTrue("the example did not finish", activity.finished);
    }

    /** A finger down and up at the middle of the ad's first canvas; false when it has none. */
    static boolean tapCanvas(BaseAdActivity adActivity) {
        // A null pluginHost ends the loop at once, and the method returns false.
        for (int i = 0; adActivity.pluginHost != null && i < adActivity.pluginHost.views.size(); i++) {
            View view = adActivity.pluginHost.views.valueAt(i);
            if (!(view instanceof CanvasView)) continue;
            int[] at = new int[2];
            view.getLocationInWindow(at);
            // The centre is the window offset plus half the size: a view at (0, 100) that is 400
            // by 200 is tapped at (200, 200).
            float x = at[0] + view.getWidth() / 2f;
            float y = at[1] + view.getHeight() / 2f;
            long now = SystemClock.uptimeMillis();
            // Down and up land at the same point, with the up 80 ms later in event time; only the
            // first CanvasView found is tapped.
            adActivity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            adActivity.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
            return true;
        }
        return false;
    }
}
