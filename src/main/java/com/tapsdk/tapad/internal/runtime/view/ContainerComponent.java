/*
 * Applies container attributes to a FrameLayout. Shared styles go through applyStyle first, then
 * the layout-transition and clipping flags are handled. height_animate runs a 300 ms animation of
 * layout height and top margin. Each container's expanded height and top margin are kept in an
 * AnimState, so a later expand can return to the recorded values. AnimatorCleanupListener clears
 * the state's animator reference when the animation ends or is cancelled.
 */
package com.tapsdk.tapad.internal.runtime.view;

import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.WeakHashMap;

/**
 * Container component: the shared style attributes plus the
 * animateLayoutChanges, clipChildren and height_animate options.
 */
public final class ContainerComponent extends ViewStyler {
    public final float density;
    /**
     * Weak keys let an entry disappear once its view is no longer strongly referenced elsewhere.
     */
    public final WeakHashMap<FrameLayout, AnimState> states = new WeakHashMap<>();

    public ContainerComponent(Context context) {
        this.density = context.getResources().getDisplayMetrics().density;
    }

    public final void applyAttribute(FrameLayout view, String name, String value) {
        // Names handled by applyStyle stop here, and names matched by no case are ignored.
        if (applyStyle(view, name, value, density)) return;
        switch (name) {
            case "animateLayoutChanges":
                // Only "true" or "1" enables a new LayoutTransition; any other value, null
                // included, removes it.
                if ("true".equals(value) || "1".equals(value)) {
                    view.setLayoutTransition(new LayoutTransition());
                } else {
                    view.setLayoutTransition(null);
                }
                break;
            case "clipChildren":
                boolean c = "true".equals(value) || "1".equals(value);
                view.setClipChildren(c);
                // The same flag controls clipping to bounds and clipping to padding.
                view.setClipToPadding(c);
                break;
            case "height_animate":
                animateHeight(view, value);
                break;
        }
    }

    public final void animateHeight(FrameLayout view, String value) {
        if (value == null || value.isEmpty()) return;
        try {
            float deltaDp = Float.parseFloat(value);
            // The value is in dp, and its sign picks the direction: "-20" at density 2 gives
            // deltaPx 40 with collapse true.
            int deltaPx = (int) (Math.abs(deltaDp) * density + 0.5f);
            boolean collapse = deltaDp < 0;

            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Explicit positive params heights win over the measured height, which covers
            // MATCH_PARENT and WRAP_CONTENT.
            int startHeight = (params != null && params.height > 0)
                    ? params.height : view.getHeight();
            // A view with no usable height yet is skipped.
            if (startHeight <= 0) return;

            int startTopMargin = 0;
            if (params instanceof FrameLayout.LayoutParams) {
                startTopMargin = ((FrameLayout.LayoutParams) params).topMargin;
            }

            AnimState state = states.get(view);
            // The first call records the current height and margin as the expanded values. Later
            // they are re-recorded only for a collapse from an expanded, idle state.
            if (state == null) {
                state = new AnimState(startHeight, startTopMargin);
                states.put(view, state);
            } else if (collapse && !state.collapsing && state.animator == null) {
                // 首次收起：记录展开后的真实值
                state.height = startHeight;
                state.topMargin = startTopMargin;
            }

            // 先停掉旧动画
            if (state.animator != null) {
                // The reference is cleared before cancel, so the state no longer points at the
                // stale animator while its cancel callbacks run.
                ValueAnimator stale = state.animator;
                state.animator = null;
                stale.cancel();
            }

            final int fromHeight = startHeight;
            int toHeight;
            int toTopMargin;
            if (collapse) {
                // Collapsing shrinks the height and pushes the top down by the same amount, so the
                // bottom edge stays put: height 300 and margin 0 with deltaPx 40 give 260 and 40.
                toHeight = Math.max(0, state.height - deltaPx);
                toTopMargin = state.topMargin + deltaPx;
            } else {
                // Expanding always returns to the recorded values, so the magnitude of a positive
                // value is ignored.
                toHeight = state.height;
                toTopMargin = state.topMargin;
            }
            final int fromTopMargin = startTopMargin;
            state.collapsing = collapse;

            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(300);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            final AnimState finalState = state;
            final int finalToHeight = toHeight;
            final int finalToTopMargin = toTopMargin;
            animator.addUpdateListener(anim -> {
                float fraction = (float) anim.getAnimatedValue();
                // The animation runs from the current height, not the recorded one, so
                // interrupting a collapse continues smoothly; the int cast truncates.
                int h = (int) (fromHeight + (finalToHeight - fromHeight) * fraction);
                int t = (int) (fromTopMargin + (finalToTopMargin - fromTopMargin) * fraction);
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                // The layout params are read again on every frame, and a frame is skipped if the
                // view has none.
                if (lp == null) return;
                lp.height = h;
                if (lp instanceof FrameLayout.LayoutParams) {
                    ((FrameLayout.LayoutParams) lp).topMargin = t;
                }
                view.setLayoutParams(lp);
            });
            // The cleanup listener lets the next collapse check see that no animation is running.
            animator.addListener(new AnimatorCleanupListener(finalState));
            state.animator = animator;
            animator.start();
        } catch (NumberFormatException ignored) {
        }
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public String getName() {
        return "container";
    }

}
