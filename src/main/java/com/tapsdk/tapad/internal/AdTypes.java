package com.tapsdk.tapad.internal;

import java.util.Locale;

/**
 * Maps ad type aliases to numeric ad type codes.
 */
public abstract class AdTypes {
    /**
     * Normalizes the alias (drops '-', '_' and spaces, lower case) and returns
     * 2 for reward, 1 for banner, 3 for splash, 4 for native feed, 5 for interstitial,
     * 6 for express feed and 0 for anything else.
     */
    public static int parseAdType(String adType) {
        if (adType == null) return 0;
        String normalized = adType.trim()
                .replace("-", "")
                .replace("_", "")
                .replace(" ", "")
                .toLowerCase(Locale.US);
        if (normalized.length() == 0) return 0;

        if ("reward".equals(normalized)
                || "rewarded".equals(normalized)
                || "rewardedad".equals(normalized)
                || "rewardvideo".equals(normalized)) {
            return 2;
        }
        if ("banner".equals(normalized) || "bannerad".equals(normalized)) {
            return 1;
        }
        if ("splash".equals(normalized) || "splashad".equals(normalized)) {
            return 3;
        }
        if ("nativefeed".equals(normalized)
                || "nativefeedad".equals(normalized)
                || "feednative".equals(normalized)) {
            return 4;
        }
        if ("interstitial".equals(normalized) || "interstitialad".equals(normalized)) {
            return 5;
        }
        if ("expressfeed".equals(normalized) || "expressfeedad".equals(normalized)) {
            return 6;
        }
        return 0;
    }
}
