/*
 * One-method test of whether a given Android context is eligible.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;

public interface ContextPredicate {
    boolean isEligible(Context context);
}
