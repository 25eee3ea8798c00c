/*
 * Callback that receives the fields of one touch sample as separate primitive arguments.
 */
package com.tapsdk.tapad.internal.runtime;

public interface PointerEventListener {
    void onTouchEvent(int actionMasked, float x, float y, float pressure, float size, int metaState, int xPrecision, int yPrecision, long downTime);
}
