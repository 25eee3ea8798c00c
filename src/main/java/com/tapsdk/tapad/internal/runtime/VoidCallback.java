/*
 * Callback taking no arguments and returning nothing, usable as a lambda target.
 */
package com.tapsdk.tapad.internal.runtime;

public interface VoidCallback {
    void invoke();
}
