/*
 * Callback that takes two strings: a component and a message.
 */
package com.tapsdk.tapad.internal.runtime;

public interface StringPairCallback {
  void onPair(String component, String message);
}
