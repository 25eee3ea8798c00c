/*
 * Process-wide registry of per-slot event counters, reached through a lazily created singleton.
 * The SparseArray is only read or changed inside synchronized(lock). getCount returns null when
 * the slot has no entry or its event has no count.
 */
package com.tapsdk.tapad.internal.runtime;

import android.util.SparseArray;

/** Per-slot runtime state. */
public final class SlotRegistry {
  public final SparseArray<EventCounts> slots = new SparseArray<>();
  public final Object lock = new Object();

  /**
   * The field is volatile so the double-checked creation in getInstance publishes a fully built
   * instance.
   */
  public static volatile SlotRegistry instance;

  public static SlotRegistry getInstance() {
    if (instance == null) {
      synchronized (SlotRegistry.class) {
        if (instance == null) {
          instance = new SlotRegistry();
        }
      }
    }
    return instance;
  }

  /** Returns the per-event counter. */
  public final Integer getCount(int slotIndex, RuntimeEvent type) {
    synchronized (lock) {
      EventCounts ec = slots.get(slotIndex);
      return ec == null ? null : ec.counts.get(type);
    }
  }

  /** Removes all state for a slot. */
  public final void removeSlot(int slotIndex) {
    synchronized (lock) {
      EventCounts ec = slots.get(slotIndex);
      if (ec != null) {
        slots.remove(slotIndex);
      }
    }
  }
}
