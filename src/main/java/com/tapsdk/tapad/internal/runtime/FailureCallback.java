/*
 * Callback that receives a failure as a code, a sub-code and a message.
 */
package com.tapsdk.tapad.internal.runtime;

public interface FailureCallback {
  void onFailure(int code, int subCode, String message);
}
