/*
 * Immutable startup request that carries three flags, a list of names and a set of keys, so
 * readers can use names and keys without null checks.
 */
package com.tapsdk.tapad.internal.runtime;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Startup request; missing lists and sets are replaced with empty ones.
 */
public final class BundleRequest {
    public final boolean enabled;
    public final boolean strict;
    @NonNull
    public final List<String> names;
    @NonNull
    public final Set<String> keys;
    public final boolean persistent;

    public BundleRequest(boolean enabled, boolean strict, @Nullable List<String> names,
                         @Nullable Set<String> keys, boolean persistent) {
        this.enabled = enabled;
        this.strict = strict;
        // A null argument becomes an immutable empty list that rejects adds, while a non-null list
        // is stored by reference as given.
        this.names = names != null ? names : Collections.emptyList();
        this.keys = keys != null ? keys : Collections.emptySet();
        this.persistent = persistent;
    }
}
