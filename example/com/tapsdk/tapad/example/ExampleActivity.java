package com.tapsdk.tapad.example;

import android.app.Activity;
import android.os.Bundle;

import com.tapsdk.tapad.Callback;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdSdk;
import com.tapsdk.tapad.UserAction;
import com.tapsdk.tapad.exceptions.AdException;
import com.tapsdk.tapad.internal.UserActionSubmitter;
import com.tapsdk.tapad.internal.runtime.bundle.BundleVersionRegistry;

/**
 * The host app's part: starts the SDK once and prints what each listener receives.
 */
public class ExampleActivity extends Activity {
    /** Set once the example has printed its last line. */
    public volatile boolean finished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TapAdConfig config = new TapAdConfig.Builder().withMediaId(1001L).enableDebug(true).build();
        TapAdSdk.init(this, config, new Callback() {
            @Override
            public void onSuccess() {
                print("core bundle version: "
                        + new BundleVersionRegistry(getApplicationContext()).getActiveVersion("core"));
                print("core module ready");
                submitActions();
            }

            @Override
            public void onError(AdException e) {
                print("SDK start failed: " + e.mCode + " " + e.mMessage);
                finished = true;
            }
        });
    }

    /** Reports two actions of the user: a login, then a payment that was a win. */
    void submitActions() {
        long now = System.currentTimeMillis();
        UserActionSubmitter.submitActions(new UserAction[]{
                new UserAction(1, now, 0L, 0),
                new UserAction(2, now, 600L, 1)}, new Callback() {
            @Override
            public void onSuccess() {
                print("user actions: onSuccess");
                finished = true;
            }

            @Override
            public void onError(AdException e) {
                print("user actions: onError " + e.mCode + " " + e.mMessage);
                finished = true;
            }
        });
    }

    static void print(String line) {
        System.out.println("[example] " + line);
    }
}
