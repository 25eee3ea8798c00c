/*
 * Callback that delivers an integer type together with two float arguments.
 */
package com.tapsdk.tapad.internal.runtime;

public interface FloatCallback {
  void onFloat(int type, float arg1, float arg2);
}
