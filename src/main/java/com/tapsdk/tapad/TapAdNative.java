/*
 * Each load builds the ad's own controller, attaches the app's listener and then asks
 * withCoreModule for the core. withCoreModule runs on the SDK executor: it loads the bundles, then
 * hands a RuntimeTask to the runtime singleton, which calls the callback with the module or an
 * error. Interstitial and splash pass their own ModuleCallback. The reward video is wired as an
 * owner and child pair, and the feed goes straight to its loader without withCoreModule.
 */
package com.tapsdk.tapad;

import android.content.Context;

import com.tapsdk.tapad.internal.CommonListener;
import com.tapsdk.tapad.internal.InterstitialAdImpl;
import com.tapsdk.tapad.internal.ModuleCallback;
import com.tapsdk.tapad.internal.NativeFeedAdLoader;
import com.tapsdk.tapad.internal.PairLoadCallback;
import com.tapsdk.tapad.internal.RewardVideoAdImpl;
import com.tapsdk.tapad.internal.RewardVideoLoadCallback;
import com.tapsdk.tapad.internal.RuntimeLoadCallback;
import com.tapsdk.tapad.internal.RuntimeTask;
import com.tapsdk.tapad.internal.SplashAdController;
import com.tapsdk.tapad.internal.runtime.BundleRuntimeManager;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.utils.TaskExecutor;

import java.util.List;

/**
 * The app's handle for loading ads, from TapAdSdk.createAdNative. Each load gets the core module
 * off the caller's thread and sets the ad's own class going; its listener hears the outcome on
 * the main thread.
 */
public final class TapAdNative {
    public final Context context;

    public TapAdNative(Context context) {
        this.context = context;
    }

    public interface InterstitialAdListener extends CommonListener {
        void onInterstitialAdLoad(TapInterstitialAd ad);
    }

    public void loadInterstitialAd(AdRequest request, InterstitialAdListener listener) {
        InterstitialAdImpl ad = new InterstitialAdImpl(context, request);
        // The listener is attached before any module work is queued, so it is present for every
        // outcome.
        ad.adListener = listener;
        withCoreModule(new ModuleCallback() {
            @Override
            public void onModuleReady(WasmModule module) {
                ad.startLoad(DirichletRuntime.getInstance(), module);
            }

            @Override
            public void onModuleError(Exception e) {
                // handleLoadError can run on the calling thread when the executor refuses the
                // task.
                ad.handleLoadError(e);
            }
        });
    }

    public interface SplashAdListener extends CommonListener {
        void onSplashAdLoad(TapSplashAd ad);
    }

    /**
     * Loads a splash ad; a load that fails after its request still hands over an ad, which shows
     * its image fallback.
     */
    public void loadSplashAd(AdRequest request, SplashAdListener listener) {
        SplashAdController controller = new SplashAdController(context, request);
        controller.splashListener = listener;
        withCoreModule(new ModuleCallback() {
            @Override
            public void onModuleReady(WasmModule module) {
                controller.loadCoreSplash(DirichletRuntime.getInstance(), module);
            }

            @Override
            public void onModuleError(Exception e) {
                // A module failure goes through failLoad; the splash listener comment says a load
                // that fails after its request still gets an ad with its image fallback.
                controller.failLoad(e);
            }
        });
    }

    public interface RewardVideoAdListener extends CommonListener {
        void onRewardVideoAdLoad(TapRewardVideoAd ad);

        /** The same ad, right after onRewardVideoAdLoad: it is ready to show. */
        void onRewardVideoCached(TapRewardVideoAd ad);
    }

    /**
     * The owner tells the listener; its child, the ad, loads through the core and reports to the
     * owner.
     */
    public void loadRewardVideoAd(AdRequest request, RewardVideoAdListener listener) {
        RewardVideoAdImpl owner = new RewardVideoAdImpl(context, request);
        // Only the owner's callback wraps the app's listener; the child never talks to it
        // directly.
        owner.loadCallback = new RewardVideoLoadCallback(owner, listener);
        RewardVideoAdImpl ad = new RewardVideoAdImpl(context, request);
        // The child reports to the owner through PairLoadCallback, and owner.child links the owner
        // back to it.
        ad.loadCallback = new PairLoadCallback(owner, ad);
        owner.child.set(ad);
        // Only the child goes through the core; the owner just receives its results.
        withCoreModule(new RuntimeLoadCallback(ad, DirichletRuntime.getInstance()));
    }

    public interface FeedAdListener extends CommonListener {
        /** The batch's items in order; after a failure past the request, one fallback item. */
        void onFeedAdLoad(List<TapFeedAd> ads);
    }

    /** Needs a started SDK: a load before the core module is ready fails with onError. */
    public void loadFeedAd(AdRequest request, FeedAdListener listener) {
        // No withCoreModule step here, so the core must already be ready from init, or onError
        // follows.
        new NativeFeedAdLoader(context, request).loadFeedAds(listener);
    }

    /** The core's bundles load first, as at the start; a refused task fails at once. */
    void withCoreModule(ModuleCallback callback) {
        // TaskExecutor.execute returns false when it does not take the task.
        boolean queued = TaskExecutor.execute(() -> {
            // The bundles load again on every load, as they do at init.
            if (!BundleRuntimeManager.getInstance().loadBundles(context)) {
                callback.onModuleError(new IllegalStateException("shared Core unavailable"));
                return;
            }
            // runGuarded runs the RuntimeTask, which delivers the module or an error to the
            // callback.
            DirichletRuntime.getInstance().runGuarded(new RuntimeTask(callback));
        });
        if (!queued) {
            // A refused task fails at once on the caller's thread, so exactly one callback method
            // still runs.
            callback.onModuleError(new IllegalStateException("SDK executor is saturated"));
        }
    }
}
