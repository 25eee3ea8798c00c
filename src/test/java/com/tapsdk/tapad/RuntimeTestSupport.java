package com.tapsdk.tapad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tapsdk.tapad.internal.AppContextHolder;
import com.tapsdk.tapad.internal.FileShareHelper;
import com.tapsdk.tapad.internal.runtime.BundleRuntimeManager;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.stubs.EngineStandIn;

import java.util.function.BooleanSupplier;

/** What a fresh process would be: no SDK start, no runtime, an empty engine. */
public final class RuntimeTestSupport {

    private RuntimeTestSupport() {
    }

    public static void freshProcess() {
        TapAdSdk.config = null;
        AppContextHolder.appContext = null;
        DirichletRuntime.instance = null;
        BundleRuntimeManager.instance = null;
        FileShareHelper.instance = null;
        EngineStandIn.reset();
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
