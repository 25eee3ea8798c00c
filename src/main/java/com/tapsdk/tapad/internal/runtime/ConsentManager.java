package com.tapsdk.tapad.internal.runtime;

import com.tapsdk.tapad.TapAdCustomController;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Holds the current collection policy and checks it against the custom controller.
 */
public abstract class ConsentManager {
    /**
     * Each check copies this into a local once, so a concurrent change cannot alter it mid-check.
     * When it is null, every check returns false.
     */
    public static volatile TapAdCustomController controller;
    /**
     * Starts disabled with the default config and is replaced only by compare-and-set in apply.
     */
    public static final AtomicReference<ConsentState> state =
            new AtomicReference<>(new ConsentState(false, CollectionConfig.DEFAULT));
    public static final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();
    /**
     * Incremented only when a published snapshot flips collectOaid, and compared by
     * isCurrentOaidVersion.
     */
    public static final AtomicLong version = new AtomicLong();

    /**
     * @return policy version.
     */
    public static long getPolicyVersion() {
        return version.get();
    }

    /**
     * @param version candidate version.
     * @return true when the OAID policy has not changed since that version and OAID may be used.
     */
    public static boolean isCurrentOaidVersion(long version) {
        // Both conditions must hold, so a caller holding an older version gets false even if OAID
        // is allowed again now.
        return version == ConsentManager.version.get() && canUseOaid();
    }

    /**
     * Publishes a complete configuration snapshot. Once data collection is enabled,
     * a snapshot with it disabled is ignored.
     *
     * @param config collection config JSON.
     * @param dataCollectionEnabled whether data collection is enabled.
     */
    public static void apply(JSONObject config, boolean dataCollectionEnabled) {
        // Compare-and-set retry loop. After a lost race the loop re-reads the state and repeats
        // every check, including the enabled-to-disabled guard.
        CollectionConfig merged = new CollectionConfig(config);
        while (true) {
            ConsentState current = state.get();
            if (current.enabled && !dataCollectionEnabled) {
                return;
            }
            // An identical snapshot is a no-op, so listeners do not run and the OAID version does
            // not change.
            if (current.enabled == dataCollectionEnabled
                    && current.settings.collectBssid == merged.collectBssid
                    && current.settings.collectSsid == merged.collectSsid
                    && current.settings.collectInstalledApps == merged.collectInstalledApps
                    && current.settings.collectSensor == merged.collectSensor
                    && current.settings.collectLocation == merged.collectLocation
                    && current.settings.collectAndroidId == merged.collectAndroidId
                    && current.settings.collectOaid == merged.collectOaid
                    && current.settings.collectionIntervalMs == merged.collectionIntervalMs) {
                return;
            }
            if (!state.compareAndSet(current, new ConsentState(dataCollectionEnabled, merged))) {
                continue;
            }
            // The version is bumped and listeners run only after the new state is published, so a
            // listener reads the new snapshot.
            if (current.settings.collectOaid != merged.collectOaid) {
                ConsentManager.version.incrementAndGet();
            }
            for (Runnable listener : listeners) {
                try {
                    listener.run();
                } catch (Throwable ignored) {
                    // A failing listener must not stop the others.
                }
            }
            return;
        }
    }

    /** Applies the local collection policy for BSSID data. */
    public static boolean canUseBssid() {
        TapAdCustomController customController = controller;
        // Any exception from the controller callbacks yields false instead of propagating.
        try {
            ConsentState currentState = ConsentManager.state.get();
            return (currentState.settings.collectBssid && customController != null
                    && customController.isCanUseWifiState() && customController.isCanUseBssid());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Applies the local collection policy for SSID data. */
    public static boolean canUseSsid() {
        TapAdCustomController customController = controller;
        try {
            ConsentState currentState = ConsentManager.state.get();
            return (currentState.settings.collectSsid && customController != null
                    && customController.isCanUseWifiState() && customController.isCanUseSsid());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Applies the local collection policy for Android ID data. */
    public static boolean canUseAndroidId() {
        TapAdCustomController customController = controller;
        try {
            // The controller is queried first, and the remote flag is applied in
            // isAndroidIdAllowed.
            boolean appAllows = (customController != null && customController.isCanUseAndroidId());
            return isAndroidIdAllowed(appAllows);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * @param appAllows result returned by the custom controller.
     * @return true when both controller and remote policy allow Android ID.
     */
    public static boolean isAndroidIdAllowed(boolean appAllows) {
        return appAllows && ConsentManager.state.get().settings.collectAndroidId;
    }

    /** Applies the local collection policy for installed-apps data. */
    public static boolean canUseInstalledApps() {
        TapAdCustomController customController = controller;
        try {
            ConsentState currentState = ConsentManager.state.get();
            return (currentState.settings.collectInstalledApps && customController != null
                    && customController.alist());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Applies the local collection policy for location data. */
    public static boolean canUseLocation() {
        TapAdCustomController customController = controller;
        try {
            ConsentState currentState = ConsentManager.state.get();
            return (currentState.settings.collectLocation && customController != null
                    && customController.isCanUseLocation());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Applies the local collection policy for sensor data. */
    public static boolean canUseSensor() {
        TapAdCustomController customController = controller;
        try {
            ConsentState currentState = ConsentManager.state.get();
            return (currentState.settings.collectSensor && customController != null
                    && customController.isCanUseSensor());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Applies the local collection policy for OAID data. */
    public static boolean canUseOaid() {
        TapAdCustomController customController = controller;
        try {
            ConsentState currentState = ConsentManager.state.get();
            return (currentState.settings.collectOaid && customController != null
                    && customController.isCanUseOaid());
        } catch (Throwable ignored) {
            return false;
        }
    }
}
