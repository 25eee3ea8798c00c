/*
 * Runnable that pairs a HostAPIImpl with one AdPayload so the shortcut focus fallback for that
 * payload can run later.
 */
package com.tapsdk.tapad.internal.runtime;

public final class FocusFallbackTask implements Runnable {
  public final HostAPIImpl hostApi;
  public final AdPayload target;

  public FocusFallbackTask(HostAPIImpl hostApi, AdPayload target) {
    this.hostApi = hostApi;
    this.target = target;
  }

  @Override
  public final void run() {
    hostApi.runShortcutFocusFallback(target);
  }
}
