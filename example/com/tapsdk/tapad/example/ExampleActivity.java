/*
 * Runs a host app through SDK start, a report of user actions and four ad flows, one after
 * another. onCreate starts the SDK. On success it prints the active core bundle version and
 * submits the actions, and either outcome of that submission calls showAds. showAds nests the
 * flows as Runnables, so each flow's ending event runs the rest of the chain. The volatile
 * finished flag is the one piece of shared state: it is polled from outside and is set either when
 * the feed flow ends or at once when init fails. All output goes through print.
 */
package com.tapsdk.tapad.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.Callback;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapAdSdk;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.TapInterstitialAd;
import com.tapsdk.tapad.TapRewardVideoAd;
import com.tapsdk.tapad.TapSplashAd;
import com.tapsdk.tapad.UserAction;
import com.tapsdk.tapad.exceptions.AdException;
import com.tapsdk.tapad.internal.UserActionSubmitter;
import com.tapsdk.tapad.internal.runtime.bundle.BundleVersionRegistry;

import java.util.List;

/**
 * The host app's part: starts the SDK once and prints what each listener receives.
 */
public class ExampleActivity extends Activity {
    /** Set once the example has printed its last line. */
    public volatile boolean finished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No custom controller is set, so ConsentManager.controller gets null; a media id and
        // debug on are the only settings.
        TapAdConfig config = new TapAdConfig.Builder().withMediaId(1001L).enableDebug(true).build();
        // Passing the activity is enough: init keeps its application context, when it has one,
        // rather than the activity.
        TapAdSdk.init(this, config, new Callback() {
            @Override
            public void onSuccess() {
                // The registry is read only inside onSuccess, after the core bundles have loaded.
                print("core bundle version: "
                        + new BundleVersionRegistry(getApplicationContext()).getActiveVersion("core"));
                print("core module ready");
                submitActions();
            }

            @Override
            public void onError(AdException e) {
                print("SDK start failed: " + e.mCode + " " + e.mMessage);
                // A failed start skips the actions and every ad flow; setting finished here is
                // what ends the outer polling loop.
                finished = true;
            }
        });
    }

    /** Reports two actions of the user: a login, then a payment that was a win. */
    void submitActions() {
        // Both actions take the same timestamp.
        long now = System.currentTimeMillis();
        // Both outcomes go on to showAds, so a failed report never holds back the ad flows.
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
        // Trace: the interstitial runs first with the rest as next, then splash, reward video and
        // feed, and the feed's next sets finished. Each flow must run next exactly once on every
        // path that ends it; a path that never does stalls the chain and finished stays false.
        loadInterstitial(() -> loadSplash(() -> loadRewardVideo(() -> loadFeed(() -> finished = true))));
    }

    /**
     * Loads an interstitial for the app's ad space (its ads carry a canvas and a video) and shows
     * it as soon as it is loaded.
     */
    void loadInterstitial(Runnable next) {
        // A fresh handle per flow; TapAdNative holds nothing but the context.
        TapAdNative adNative = TapAdSdk.createAdNative(this);
        adNative.loadInterstitialAd(new AdRequest.Builder().withSpaceId(1003L).build(),
                new TapAdNative.InterstitialAdListener() {
                    @Override
                    public void onInterstitialAdLoad(TapInterstitialAd ad) {
                        // Map.get gives null for a missing "bid_price" key, which prints as
                        // "null".
                        print("interstitial: onInterstitialAdLoad, price " + ad.getMediaExtraInfo().get("bid_price"));
                        // The listener is in place before show() is called.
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
                                // Close and error are the two events that end the interstitial,
                                // and each hands on once.
                                next.run();
                            }

                            @Override
                            public void onAdError() {
                                print("interstitial: onAdError");
                                next.run();
                            }
                        });
                        // ExampleActivity.this is needed because a bare this here is the listener.
                        ad.show(ExampleActivity.this);
                    }

                    @Override
                    public void onError(int code, String message) {
                        print("interstitial: onError " + code + " " + message);
                        // A failed load hands on without ever showing an ad.
                        next.run();
                    }
                });
    }

    /**
     * Loads a splash for the app's splash space and puts its view over the app's layout; the ad
     * shows there until its time is over (or it is skipped), and its view goes with it.
     */
    void loadSplash(Runnable next) {
        TapAdNative adNative = TapAdSdk.createAdNative(this);
        adNative.loadSplashAd(new AdRequest.Builder().withSpaceId(2000L).build(), new TapAdNative.SplashAdListener() {
            @Override
            public void onSplashAdLoad(TapSplashAd ad) {
                // Same bid price lookup as the interstitial.
                print("splash: onSplashAdLoad, price " + ad.getMediaExtraInfo().get("bid_price"));
                ad.setInteractionListener(new TapSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        print("splash: onAdShow");
                    }

                    @Override
                    public void onAdValidShow() {
                        print("splash: onAdValidShow");
                    }

                    @Override
                    public void onAdClick() {
                        print("splash: onAdClick");
                    }

                    @Override
                    public void onAdSkip() {
                        print("splash: onAdSkip");
                        // Skip and time over both end the splash, so each one hands on.
                        next.run();
                    }

                    @Override
                    public void onAdTimeOver() {
                        print("splash: onAdTimeOver");
                        next.run();
                    }
                });
                ((ViewGroup) findViewById(android.R.id.content)).addView(ad.getSplashView(ExampleActivity.this));
            }

            @Override
            public void onError(int code, String message) {
                print("splash: onError " + code + " " + message);
                // A failed load hands on; the view is never attached.
                next.run();
            }
        });
    }

    /** Loads a reward video, shows it once it is cached, and disposes it when it closes. */
    void loadRewardVideo(Runnable next) {
        TapAdNative adNative = TapAdSdk.createAdNative(this);
        adNative.loadRewardVideoAd(new AdRequest.Builder().withSpaceId(1200L).build(),
                new TapAdNative.RewardVideoAdListener() {
                    @Override
                    public void onRewardVideoAdLoad(TapRewardVideoAd ad) {
                        // Nothing is shown here; the show waits for onRewardVideoCached, which
                        // follows this call.
                        print("reward: onRewardVideoAdLoad, price " + ad.getPrice());
                    }

                    @Override
                    public void onRewardVideoCached(TapRewardVideoAd ad) {
                        print("reward: onRewardVideoCached");
                        // The listener is set before the show is started below.
                        ad.setRewardAdInteractionListener(new TapRewardVideoAd.RewardAdInteractionListener() {
                            @Override
                            public void onAdShow(TapRewardVideoAd shown) {
                                print("reward: onAdShow");
                            }

                            @Override
                            public void onAdClick(TapRewardVideoAd clicked) {
                                print("reward: onAdClick");
                            }

                            @Override
                            public void onAdClose(TapRewardVideoAd closed) {
                                print("reward: onAdClose");
                                // The ad is disposed before handing on, on both close and video
                                // error, so it never outlives its step.
                                closed.dispose();
                                next.run();
                            }

                            @Override
                            public void onVideoError(TapRewardVideoAd failed) {
                                print("reward: onVideoError");
                                failed.dispose();
                                next.run();
                            }
                        });
                        // Showing starts as soon as the ad reports it is cached.
                        ad.showRewardVideoAd(ExampleActivity.this);
                    }

                    @Override
                    public void onError(int code, String message) {
                        print("reward: onError " + code + " " + message);
                        // A failed load hands on with nothing to dispose.
                        next.run();
                    }
                });
    }

    /**
     * Loads a batch of feed ads, prints each item's title and attaches the first item's container
     * to the screen, where the core shows its media; at the item's show the app is done with the
     * batch and destroys it, so the step hands on once.
     */
    void loadFeed(Runnable next) {
        TapAdNative adNative = TapAdSdk.createAdNative(this);
        adNative.loadFeedAd(new AdRequest.Builder().withSpaceId(1100L).build(), new TapAdNative.FeedAdListener() {
            @Override
            public void onFeedAdLoad(List<TapFeedAd> ads) {
                print("feed: onFeedAdLoad " + ads.size() + " items");
                // Every item's title is printed, but only the first item gets a listener and goes
                // on screen.
                for (TapFeedAd ad : ads) print("feed: " + ad.getTitle());
                ads.get(0).setInteractionListener(new TapFeedAd.FeedAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        print("feed: onAdShow");
                        // All items are destroyed, not just the shown one; destroying the last
                        // releases the batch, and next runs once from this single show.
                        for (TapFeedAd ad : ads) ad.destroy();
                        next.run();
                    }

                    @Override
                    public void onAdClick() {
                        print("feed: onAdClick");
                    }
                });
                // setContentView replaces the whole content layout, including anything the splash
                // step added, with the first item's container: full width and 300 pixels high.
                setContentView(ads.get(0).getAdView(),
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
            }

            @Override
            public void onError(int code, String message) {
                print("feed: onError " + code + " " + message);
                // A failed load hands on, which ends the chain with finished set.
                next.run();
            }
        });
    }

    static void print(String line) {
        // The fixed prefix marks the example's lines in the shared standard output.
        System.out.println("[example] " + line);
    }
}
