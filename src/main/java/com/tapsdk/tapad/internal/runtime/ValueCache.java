package com.tapsdk.tapad.internal.runtime;

import android.os.SystemClock;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * One device value, re-read at most once per collection interval and never while consent is off.
 */
public final class ValueCache {
    public Object value;
    public boolean loaded;
    public long loadedAtMs;

    /**
     * Null while allowed says no; the cached value is also dropped then, so a value read under an
     * earlier consent is not handed out later without a fresh read.
     */
    public synchronized Object get(BooleanSupplier allowed, long maxAgeMs, Supplier<?> loader) {
        if (!allowed.getAsBoolean()) {
            value = null;
            loaded = false;
            return null;
        }
        long now = SystemClock.elapsedRealtime();
        if (!loaded || now - loadedAtMs >= maxAgeMs) {
            value = loader.get();
            loaded = true;
            loadedAtMs = now;
        }
        return value;
    }
}
