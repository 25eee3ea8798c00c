package com.tapsdk.tapad.internal;

import android.app.Activity;
import android.view.View;

import com.tapsdk.tapad.TapSplashAd;

import java.util.HashMap;
import java.util.Map;

/**
 * The loaded splash the app holds; every call goes to its controller.
 */
public final class SplashAdWrapper implements TapSplashAd {
    public final SplashAdController controller;

    public SplashAdWrapper(SplashAdController controller) {
        this.controller = controller;
    }

    @Override
    public void setInteractionListener(AdInteractionListener listener) {
        controller.interactionListener = listener;
    }

    @Override
    public View getSplashView(Activity activity) {
        return SplashAdController.createContainer(controller, activity);
    }

    @Override
    public Map<String, Object> getMediaExtraInfo() {
        synchronized (controller.extras) {
            return new HashMap<String, Object>(controller.extras);
        }
    }

    @Override
    public void sendWinNotification(Map<String, Object> map) {
        SplashAdController.sendBidNotification(controller, true, map);
    }

    @Override
    public void sendLossNotification(Map<String, Object> map) {
        SplashAdController.sendBidNotification(controller, false, map);
    }

    @Override
    public void destroy() {
        controller.destroy();
    }
}
