/*
 * Functional callback that works on a RegistryState and returns an untyped Object, which callers
 * cast to the type they expect.
 */
package com.tapsdk.tapad.internal.runtime.bundle;

public interface RegistryTransaction {

    Object apply(RegistryState state);
}
