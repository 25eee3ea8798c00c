/*
 * Finds the foreground activity by reading framework internals through reflection, and tells
 * whether an activity is still usable.
 */
package com.tapsdk.tapad.internal.utils;

import android.app.Activity;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The activity on screen, for callers that started after it did and saw none of its lifecycle.
 */
public final class ActivityUtils {

    private ActivityUtils() {
    }

    /**
     * The resumed activity the process's ActivityThread holds, or null when none is resumed or
     * the framework's fields can't be read.
     */
    public static Activity currentActivity() {
        // A missing class or field, or a refused access, is caught below as a Throwable, so
        // callers get null and never an exception.
        try {
            Class<?> threadClass = Class.forName("android.app.ActivityThread");
            Object thread = threadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = threadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            // Returns the first unpaused record in the map's iteration order; if several were
            // unpaused, which one wins is not defined.
            for (Object record : ((Map<?, ?>) activitiesField.get(thread)).values()) {
                Class<?> recordClass = record.getClass();
                Field pausedField = recordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                // A record without a paused field throws, which ends the whole search with null
                // rather than skipping that record.
                if (pausedField.getBoolean(record)) continue;
                Field activityField = recordClass.getDeclaredField("activity");
                activityField.setAccessible(true);
                return (Activity) activityField.get(record);
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /** An activity that is neither finishing nor destroyed. */
    public static boolean isUsable(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
