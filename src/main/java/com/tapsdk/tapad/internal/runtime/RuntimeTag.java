/*
 * Declares no members; implementing it adds no methods to a class.
 */
package com.tapsdk.tapad.internal.runtime;

public interface RuntimeTag {
}
