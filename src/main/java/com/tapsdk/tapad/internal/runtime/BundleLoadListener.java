/*
 * Receives a context, a raw list of descriptors and a set of bundle ids when bundles are ready.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;

import java.util.List;
import java.util.Set;

public interface BundleLoadListener {
    void onBundlesReady(Context context, List descriptors, Set bundleIds);
}
