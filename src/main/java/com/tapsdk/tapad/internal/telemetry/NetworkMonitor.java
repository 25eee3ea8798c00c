/*
 * A process-wide singleton that tracks the current network type in a volatile field. register
 * computes an initial value, then attaches a NetworkStateCallback that refreshes the value on
 * connectivity changes. register is synchronized and runs only once, guarded by the registered
 * flag.
 */
package com.tapsdk.tapad.internal.telemetry;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import androidx.annotation.NonNull;

import com.tapsdk.tapad.internal.utils.NetworkUtils;

public final class NetworkMonitor {
    public static final NetworkMonitor instance = new NetworkMonitor();

    /**
     * Volatile because the callback writes it on a system thread while other threads read it.
     */
    public volatile int networkType;
    /**
     * Read and written only inside the synchronized register method.
     */
    public boolean registered;

    public synchronized void register(@NonNull Context context) {
        if (registered) return;
        // Prefers the application context so the callback outlives any activity, and falls back to
        // the given context if that is null.
        Context target = context.getApplicationContext();
        if (target == null) target = context;
        // Set before the system-service calls, so a failure below is not retried by later register
        // calls.
        registered = true;
        networkType = NetworkUtils.getNetworkType(target, true);
        try {
            ConnectivityManager cm = (ConnectivityManager) target.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Without a ConnectivityManager, networkType keeps only its initial value.
            if (cm == null) return;
            NetworkStateCallback callback = new NetworkStateCallback(this, target);
            // API 24 and up follow the default network; older versions watch any network that has
            // the internet capability.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cm.registerDefaultNetworkCallback(callback);
            } else {
                NetworkRequest request = new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build();
                cm.registerNetworkCallback(request, callback);
            }
        } catch (Throwable ignored) {
        }
    }
}
