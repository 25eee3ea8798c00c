package com.tapsdk.tapad.internal.runtime;

/** The config an AdPayload carries; no job of this host reads one yet. */
public final class AdConfig {
}
