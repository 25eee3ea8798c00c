/*
 * Mutable per-container record of expanded height, top margin, collapse direction and the running
 * height animator.
 */
package com.tapsdk.tapad.internal.runtime.view;

import android.animation.ValueAnimator;

public final class AnimState {
    public int height;
    public int topMargin;
    public boolean collapsing;
    public ValueAnimator animator;

    public AnimState(int height, int topMargin) {
        this.height = height;
        this.topMargin = topMargin;
    }
}
