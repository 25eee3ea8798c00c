/*
 * Checks how ConsentManager combines the app's TapAdCustomController with the remote collection
 * policy applied through apply. Without a controller every data type is denied; with one, both the
 * controller's answer and the policy's collect_ key must allow a type. resetPolicy clears the
 * static controller and puts back a ConsentState built from CollectionConfig.DEFAULT, because both
 * are static and would otherwise carry over between tests.
 */
package com.tapsdk.tapad.internal.runtime;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tapsdk.tapad.TapAdCustomController;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class ConsentManagerTest {

    @Before
    public void resetPolicy() {
        ConsentManager.controller = null;
        ConsentManager.state.set(new ConsentState(false, CollectionConfig.DEFAULT));
    }

    @Test
    public void withoutControllerEverythingIsOff() {
        assertFalse(ConsentManager.canUseAndroidId());
        assertFalse(ConsentManager.canUseOaid());
        assertFalse(ConsentManager.canUseInstalledApps());
        assertFalse(ConsentManager.canUseLocation());
    }

    @Test
    public void remoteSettingOffWinsOverAnAllowingController() throws Exception {
        // An anonymous controller that overrides nothing relies on the interface defaults, which
        // the assertion shows allow Android ID.
        ConsentManager.controller = new TapAdCustomController() {};
        assertTrue(ConsentManager.canUseAndroidId());
        // Only collect_android_id is set here; OAID stays allowed because a missing key counts as
        // on.
        ConsentManager.apply(new JSONObject().put("collect_android_id", false), true);
        assertFalse(ConsentManager.canUseAndroidId());
        assertFalse(ConsentManager.isAndroidIdAllowed(true));
        assertTrue(ConsentManager.canUseOaid());
    }

    @Test
    public void aPolicyVersionStaysCurrentUntilTheOaidSettingFlips() throws Exception {
        ConsentManager.controller = new TapAdCustomController() {};
        long version = ConsentManager.getPolicyVersion();
        assertTrue(ConsentManager.isCurrentOaidVersion(version));
        // collect_oaid is turned off and then back on, since an empty policy leaves it on. The
        // permission is the same as before but the policy version has moved, so a version captured
        // before the flip no longer counts as current.
        ConsentManager.apply(new JSONObject().put("collect_oaid", false), true);
        ConsentManager.apply(new JSONObject(), true);
        assertTrue(ConsentManager.canUseOaid());
        assertFalse(ConsentManager.isCurrentOaidVersion(version));
        assertTrue(ConsentManager.isCurrentOaidVersion(ConsentManager.getPolicyVersion()));
    }

    @Test
    public void controllerDenialTurnsItsDataOff() {
        ConsentManager.controller = new TapAdCustomController() {
            @Override
            public boolean isCanUseOaid() {
                return false;
            }
        };
        assertFalse(ConsentManager.canUseOaid());
        assertTrue(ConsentManager.canUseAndroidId());
    }
}
