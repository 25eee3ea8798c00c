/*
 * Non-instantiable class with no members besides its private constructor.
 */
package com.tapsdk.tapad.internal.runtime;

public final class MediationPoolCoreBridge {

    private MediationPoolCoreBridge() {
    }
}
