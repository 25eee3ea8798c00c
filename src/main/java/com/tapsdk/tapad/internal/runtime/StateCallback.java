/*
 * Callback that delivers one int state value.
 */
package com.tapsdk.tapad.internal.runtime;

public interface StateCallback {
  void onState(int value);
}
