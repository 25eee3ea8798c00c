package com.tapsdk.tapad.internal.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the monitor's screenOff flag, which its foreground and background facts carry.
 */
public final class ScreenStateReceiver extends BroadcastReceiver {
    public final ForegroundMonitor monitor;

    public ScreenStateReceiver(ForegroundMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            monitor.screenOff = true;
        } else if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) {
            monitor.screenOff = false;
        }
    }
}
