/*
 * Clears the owning AnimState's animator reference when that animator ends or is cancelled. The
 * identity check stops a replaced animator from clearing a newer one.
 */
package com.tapsdk.tapad.internal.runtime.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class AnimatorCleanupListener extends AnimatorListenerAdapter {
    public final AnimState owner;

    public AnimatorCleanupListener(AnimState owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (owner.animator == animation) {
            owner.animator = null;
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        if (owner.animator == animation) {
            owner.animator = null;
        }
    }
}
