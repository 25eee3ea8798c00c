/*
 * Callback that receives an error as a code, a sub-code and a message.
 */
package com.tapsdk.tapad.internal.runtime;

public interface ErrorCallback {
  void onError(int code, int subCode, String message);
}
