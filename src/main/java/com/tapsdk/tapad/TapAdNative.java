package com.tapsdk.tapad;

import android.content.Context;

import com.tapsdk.tapad.internal.CommonListener;
import com.tapsdk.tapad.internal.InterstitialAdImpl;
import com.tapsdk.tapad.internal.ModuleCallback;
import com.tapsdk.tapad.internal.RuntimeTask;
import com.tapsdk.tapad.internal.SplashAdController;
import com.tapsdk.tapad.internal.runtime.BundleRuntimeManager;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.utils.TaskExecutor;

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
        ad.adListener = listener;
        withCoreModule(new ModuleCallback() {
            @Override
            public void onModuleReady(WasmModule module) {
                ad.startLoad(DirichletRuntime.getInstance(), module);
            }

            @Override
            public void onModuleError(Exception e) {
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
                controller.failLoad(e);
            }
        });
    }

    /** The core's bundles load first, as at the start; a refused task fails at once. */
    void withCoreModule(ModuleCallback callback) {
        boolean queued = TaskExecutor.execute(() -> {
            if (!BundleRuntimeManager.getInstance().loadBundles(context)) {
                callback.onModuleError(new IllegalStateException("shared Core unavailable"));
                return;
            }
            DirichletRuntime.getInstance().runGuarded(new RuntimeTask(callback));
        });
        if (!queued) {
            callback.onModuleError(new IllegalStateException("SDK executor is saturated"));
        }
    }
}
