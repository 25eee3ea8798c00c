/*
 * Holds one counter map per slot, keyed by RuntimeEvent kind.
 */
package com.tapsdk.tapad.internal.runtime;

import java.util.EnumMap;

/** Per-slot event counters. */
public final class EventCounts {
  public final EnumMap<RuntimeEvent, Integer> counts = new EnumMap<>(RuntimeEvent.class);
}
