/*
 * get is synchronized, so the consent check, any reload and the returned value form one consistent
 * read, even across threads.
 */
package com.tapsdk.tapad.internal.runtime;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * One device value, read again when the consent policy's version changes and never while consent
 * is off.
 */
public final class ValueCache {
    public Object value;
    public boolean loaded;
    public long loadedVersion;

    /**
     * Null while allowed says no; the cached value is also dropped then, so a value read under an
     * earlier consent is not handed out later without a fresh read.
     */
    public synchronized Object get(BooleanSupplier allowed, long version, Supplier<?> loader) {
        if (!allowed.getAsBoolean()) {
            value = null;
            loaded = false;
            return null;
        }
        // Reloads on first use or when the version changes. For example, a value loaded at version
        // 3 and asked for with version 4 runs the loader again, and 4 is remembered.
        if (!loaded || version != loadedVersion) {
            value = loader.get();
            loaded = true;
            loadedVersion = version;
        }
        return value;
    }
}
