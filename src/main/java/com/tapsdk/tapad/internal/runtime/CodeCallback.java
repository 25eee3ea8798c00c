/*
 * Single-method callback that delivers one integer code.
 */
package com.tapsdk.tapad.internal.runtime;

public interface CodeCallback {
  void onCode(int code);
}
