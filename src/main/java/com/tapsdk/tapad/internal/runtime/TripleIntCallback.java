/*
 * Callback that takes three ints in order: count, size and total.
 */
package com.tapsdk.tapad.internal.runtime;

public interface TripleIntCallback {
  void onTriple(int count, int size, int total);
}
