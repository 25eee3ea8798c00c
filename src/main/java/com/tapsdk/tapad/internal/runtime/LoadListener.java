package com.tapsdk.tapad.internal.runtime;

/** Bundle load result callback. */
public interface LoadListener {
  /**
   * Exactly one of the two methods reports the load outcome.
   */
  void onLoaded(WasmModule module);
  void onFailed(Exception error);
}
