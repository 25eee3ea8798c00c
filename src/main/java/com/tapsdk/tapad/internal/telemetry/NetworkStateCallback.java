/*
 * Connectivity callback that keeps NetworkMonitor's network type current. Each of its three events
 * ignores the Network and capabilities it receives. Instead it recomputes the type from the stored
 * context and writes it into the monitor's volatile field.
 */
package com.tapsdk.tapad.internal.telemetry;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.annotation.NonNull;

import com.tapsdk.tapad.internal.utils.NetworkUtils;

public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
    public final NetworkMonitor monitor;
    public final Context context;

    public NetworkStateCallback(@NonNull NetworkMonitor monitor, @NonNull Context context) {
        this.monitor = monitor;
        this.context = context;
    }

    @Override
    public void onAvailable(@NonNull Network network) {
        monitor.networkType = NetworkUtils.getNetworkType(context, true);
    }

    @Override
    public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
        monitor.networkType = NetworkUtils.getNetworkType(context, true);
    }

    @Override
    public void onLost(@NonNull Network network) {
        // Recomputed rather than cleared, so the value reflects whichever network remains.
        monitor.networkType = NetworkUtils.getNetworkType(context, true);
    }
}
