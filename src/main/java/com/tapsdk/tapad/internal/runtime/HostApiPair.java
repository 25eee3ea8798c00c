/*
 * Immutable pair of a HostAPIImpl and an AdPayload, both set once in the constructor.
 */
package com.tapsdk.tapad.internal.runtime;

public final class HostApiPair {
  public final HostAPIImpl hostApi;
  public final AdPayload target;

  public HostApiPair(HostAPIImpl hostApi, AdPayload target) {
    this.hostApi = hostApi;
    this.target = target;
  }
}
