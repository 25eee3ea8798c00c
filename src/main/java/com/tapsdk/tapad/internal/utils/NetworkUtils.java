/*
 * Maps the active network's capabilities to one integer code. It tests ethernet, then wifi, then
 * cellular, so a network with several transports reports the first match. Only for cellular does
 * it ask TelephonyManager for the radio technology, and only when the caller allows phone state
 * and the permission is granted. Every failure, thrown or not, becomes 0 or 3 instead of reaching
 * the caller.
 */
package com.tapsdk.tapad.internal.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

/**
 * Network type of the default network, as OpenRTB connection types: 0 unknown, 1 ethernet,
 * 2 wifi, 3 cellular of unknown generation, 4 2G, 5 3G, 6 4G, 7 5G.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * The cellular generation needs the phone state: without the app's consent or the permission
     * a cellular network is reported as 3.
     */
    public static int getNetworkType(Context context, boolean canUsePhoneState) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // No active network, or no capabilities for it, gives 0.
            Network network = cm == null ? null : cm.getActiveNetwork();
            NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
            if (caps == null) {
                return 0;
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return 1;
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return 2;
            }
            // Any other transport, such as Bluetooth alone, gives 0.
            if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return 0;
            }
            // canUsePhoneState is tested first, so no permission check is made when the caller
            // withholds consent.
            if (!canUsePhoneState || context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                return 3;
            }
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getDataNetworkType needs READ_PHONE_STATE on recent API levels, which is why the
            // check above comes first. A SecurityException would still land in the catch and give
            // 0.
            return tm == null ? 3 : cellularType(tm.getDataNetworkType());
        } catch (Throwable ignored) {
            // A missing ACCESS_NETWORK_STATE permission lands here.
            return 0;
        }
    }

    /**
     * Groups radio technologies by generation. For example, NETWORK_TYPE_HSPAP gives 5, IWLAN
     * counts as 6 and NR gives 7. Unknown or newer types fall to 3.
     */
    private static int cellularType(int type) {
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return 4;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return 5;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return 6;
            case TelephonyManager.NETWORK_TYPE_NR:
                return 7;
            default:
                return 3;
        }
    }
}
