/*
 * Checks that DeviceInfoCollector.collectDeviceInfo respects consent when it fills the android_id
 * and media_enable_installed_packages fields. setUp writes a known ANDROID_ID into Robolectric's
 * secure settings and resets the consent state to the default policy, so a non-empty android_id
 * can only come from that value. The tests set ConsentManager.controller as well as passing a
 * controller to collectDeviceInfo, because the outcome follows ConsentManager's static controller.
 */
package com.tapsdk.tapad.internal.runtime;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.tapsdk.tapad.TapAdCustomController;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoCollectorTest {
    private final TapAdCustomController allowAll = new TapAdCustomController() {};
    private final TapAdCustomController denyAndroidId = new TapAdCustomController() {
        @Override
        public boolean isCanUseAndroidId() {
            return false;
        }
    };
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        ConsentManager.state.set(new ConsentState(false, CollectionConfig.DEFAULT));
    }

    @Test
    public void androidIdIsReportedOnlyWithConsent() {
        ConsentManager.controller = denyAndroidId;
        JSONObject denied = DeviceInfoCollector.collectDeviceInfo(denyAndroidId, context);
        // A denied Android ID is sent as an empty string, not left out: with a null fallback,
        // optString would return null for a missing key.
        assertEquals("", denied.optString("android_id", null));

        ConsentManager.controller = allowAll;
        JSONObject allowed = DeviceInfoCollector.collectDeviceInfo(allowAll, context);
        assertEquals("a1b2c3d4e5f60718", allowed.optString("android_id", null));
    }

    @Test
    public void remoteSettingOffKeepsAndroidIdOut() throws Exception {
        ConsentManager.controller = allowAll;
        // The controller allows Android ID, but the applied remote policy turns it off, and that
        // alone blanks the field.
        ConsentManager.apply(new JSONObject().put("collect_android_id", false), true);
        JSONObject info = DeviceInfoCollector.collectDeviceInfo(allowAll, context);
        assertEquals("", info.optString("android_id", null));
    }

    @Test
    public void installedPackagesFlagFollowsConsent() throws Exception {
        // With no static controller, consent is off and the flag is false even though allowAll is
        // passed in.
        ConsentManager.controller = null;
        assertEquals(false, DeviceInfoCollector.collectDeviceInfo(allowAll, context)
                .getBoolean("media_enable_installed_packages"));
        ConsentManager.controller = allowAll;
        assertEquals(true, DeviceInfoCollector.collectDeviceInfo(allowAll, context)
                .getBoolean("media_enable_installed_packages"));
    }
}
