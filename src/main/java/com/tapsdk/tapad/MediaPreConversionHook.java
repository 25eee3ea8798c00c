package com.tapsdk.tapad;

import android.content.Context;

import java.util.Map;

/**
 * Set by the app to take over an ad's navigation (an intermediate page before a deeplink).
 */
public interface MediaPreConversionHook {
    /** Returns true when the app handled the navigation itself. */
    boolean handleNavigationIfEligible(Context context, Map<String, Object> params);
}
