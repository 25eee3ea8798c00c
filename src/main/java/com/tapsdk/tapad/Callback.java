/*
 * Used by TapAdSdk.init and by action submission; success carries no value.
 */
package com.tapsdk.tapad;

import com.tapsdk.tapad.exceptions.AdException;

/**
 * The outcome of an SDK call that answers later: exactly one of the two methods is called.
 */
public interface Callback {
    void onSuccess();

    void onError(AdException e);
}
