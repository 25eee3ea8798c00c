/*
 * A full-screen, title-less dialog on an activity that resumes its owner's impression tracker when
 * the window gains focus and pauses it when focus is lost.
 */
package com.tapsdk.tapad.internal;

import android.app.Activity;
import android.app.Dialog;

public final class FullscreenDialog extends Dialog {

    public final FallbackView owner;

    public FullscreenDialog(FallbackView owner, Activity activity) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.owner = owner;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus changes are ignored when the owner has no tracker or has already been dismissed.
        if (owner.tracker == null || owner.dismissed.get()) {
            return;
        }
        if (hasFocus) {
            owner.tracker.resume();
        } else {
            owner.tracker.pause();
        }
    }
}
