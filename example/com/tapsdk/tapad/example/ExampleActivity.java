package com.tapsdk.tapad.example;

import android.app.Activity;
import android.os.Bundle;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.Callback;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapAdSdk;
import com.tapsdk.tapad.TapInterstitialAd;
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
                showAds();
            }

            @Override
            public void onError(AdException e) {
                print("user actions: onError " + e.mCode + " " + e.mMessage);
                showAds();
            }
        });
    }

    /** Each ad flow in turn; the example ends after the last. */
    void showAds() {
        loadInterstitial(() -> finished = true);
    }

    /**
     * Loads an interstitial for the app's ad space (its ads carry a canvas and a video) and shows
     * it as soon as it is loaded.
     */
    void loadInterstitial(Runnable next) {
        TapAdNative adNative = TapAdSdk.createAdNative(this);
        adNative.loadInterstitialAd(new AdRequest.Builder().withSpaceId(1003L).build(),
                new TapAdNative.InterstitialAdListener() {
                    @Override
                    public void onInterstitialAdLoad(TapInterstitialAd ad) {
                        print("interstitial: onInterstitialAdLoad, price " + ad.getMediaExtraInfo().get("bid_price"));
                        ad.setInteractionListener(new TapInterstitialAd.InterstitialAdInteractionListener() {
                            @Override
                            public void onAdShow() {
                                print("interstitial: onAdShow");
                            }

                            @Override
                            public void onAdValidShow() {
                                print("interstitial: onAdValidShow");
                            }

                            @Override
                            public void onAdClick() {
                                print("interstitial: onAdClick");
                            }

                            @Override
                            public void onAdClose() {
                                print("interstitial: onAdClose");
                                next.run();
                            }

                            @Override
                            public void onAdError() {
                                print("interstitial: onAdError");
                                next.run();
                            }
                        });
                        ad.show(ExampleActivity.this);
                    }

                    @Override
                    public void onError(int code, String message) {
                        print("interstitial: onError " + code + " " + message);
                        next.run();
                    }
                });
    }

    static void print(String line) {
        System.out.println("[example] " + line);
    }
}
