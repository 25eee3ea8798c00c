/*
 * Draws a list of DrawCommand shapes into an offscreen layer. Fill and stroke commands paint
 * color, and erase commands use CLEAR-mode paints to punch transparent holes. Positions and sizes
 * go through toPixels, so values from 0 to 1 scale with the view and other values are pixels. Arc
 * and pie angles go through resolve, which reads named values from animatedValues. animate drives
 * one such value per name with a ValueAnimator whose updates store the value and redraw, and
 * detaching cancels every running animator.
 */
package com.tapsdk.tapad.internal.runtime.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.tapsdk.tapad.internal.runtime.plugin.ClickListeners;

import java.util.ArrayList;
import java.util.HashMap;

public class CanvasView extends View {

    /**
     * Drawn in list order, so an erase command removes only what earlier commands painted, and
     * later commands paint over the hole.
     */
    public final ArrayList<DrawCommand> commands = new ArrayList<>();
    /**
     * Holds the latest value per variable name. It survives detach, so a reattached view redraws
     * with the last values reached.
     */
    public final HashMap<String, Float> animatedValues = new HashMap<>();
    /**
     * Holds at most one animator per variable name, since animate replaces the entry for a name.
     */
    public final HashMap<String, ValueAnimator> animators = new HashMap<>();
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * clearPaint and eraserPaint get CLEAR transfer mode in initPaints, so whatever they draw
     * becomes transparent instead of colored.
     */
    public final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * arcBounds and path are reused for every command and frame instead of being allocated inside
     * onDraw.
     */
    public final RectF arcBounds = new RectF();
    public final Path path = new Path();

    public CanvasView(Context context) {
        super(context);
        initPaints();
    }

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public CanvasView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    /**
     * Every constructor calls this, so styles and CLEAR modes are in place before the first draw;
     * colors and stroke widths are set per command in onDraw.
     */
    public final void initPaints() {
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        clearPaint.setStyle(Paint.Style.FILL);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        eraserPaint.setStyle(Paint.Style.STROKE);
        eraserPaint.setStrokeCap(Paint.Cap.BUTT);
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The view is switched to a software layer each time it attaches.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancel any in-progress animations
        for (ValueAnimator animator : animators.values()) {
            animator.cancel();
        }
        // animatedValues is left untouched, so the last values stay available for drawing.
        animators.clear();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();
        // Returning here, before saveLayer, means no layer is allocated while the view is
        // unmeasured or has no commands.
        if (w == 0 || h == 0 || commands.isEmpty()) return;

        // Offscreen layer for the CLEAR-mode paints
        int saveCount = canvas.saveLayer(0, 0, w, h, null);

        for (DrawCommand cmd : commands) {
            // x scales with the width and y with the height: on a 400x200 view, x = 0.25 gives 100
            // px and y = 0.25 gives 50 px.
            float px = toPixels(cmd.x, w);
            float py = toPixels(cmd.y, h);

            switch (cmd.type) {
                case 1: { // filled rect
                    fillPaint.setColor(cmd.color);
                    // For rects, width and height are extents from (x, y): x = 0.1 and width = 0.5
                    // on a 400 px view give left 40 and right 240.
                    float rw = toPixels(cmd.width, w);
                    float rh = toPixels(cmd.height, h);
                    canvas.drawRect(px, py, px + rw, py + rh, fillPaint);
                    break;
                }
                case 9: { // erase rect
                    float rw = toPixels(cmd.width, w);
                    float rh = toPixels(cmd.height, h);
                    canvas.drawRect(px, py, px + rw, py + rh, clearPaint);
                    break;
                }
                case 2: { // erase circle
                    // Radii scale with the smaller side: radius 0.5 on a 400x200 view gives 100
                    // px.
                    float r = toPixels(cmd.radius, Math.min(w, h));
                    canvas.drawCircle(px, py, r, clearPaint);
                    break;
                }
                case 3: { // filled circle
                    fillPaint.setColor(cmd.color);
                    float r = toPixels(cmd.radius, Math.min(w, h));
                    canvas.drawCircle(px, py, r, fillPaint);
                    break;
                }
                case 4: { // stroked arc, angles measured from 12 o'clock
                    strokePaint.setColor(cmd.color);
                    float strokeW = toPixels(cmd.strokeWidth, Math.min(w, h));
                    strokePaint.setStrokeWidth(strokeW);
                    float r = toPixels(cmd.radius, Math.min(w, h));
                    arcBounds.set(px - r, py - r, px + r, py + r);
                    // Angles go through resolve rather than toPixels, so a variable such as
                    // var:progress*360 at 0.25 yields 90 degrees, and the arc grows as the
                    // variable animates.
                    float startAngle = resolve(cmd.startAngle);
                    float sweepAngle = resolve(cmd.sweepAngle);
                    // Canvas.drawArc puts 0 degrees at 3 o'clock. With the -90 shift, startAngle 0
                    // and sweep 90 draw clockwise from 12 o'clock to 3 o'clock.
                    canvas.drawArc(arcBounds, startAngle - 90f, sweepAngle, false, strokePaint);
                    break;
                }
                case 10: { // erase arc, angles measured from 12 o'clock like the stroked arc
                    float strokeW = toPixels(cmd.strokeWidth, Math.min(w, h));
                    // eraserPaint uses a BUTT cap, so the erased band stops exactly at the start
                    // and end angles.
                    eraserPaint.setStrokeWidth(strokeW);
                    float r = toPixels(cmd.radius, Math.min(w, h));
                    arcBounds.set(px - r, py - r, px + r, py + r);
                    float startAngle = resolve(cmd.startAngle);
                    float sweepAngle = resolve(cmd.sweepAngle);
                    // Shifted as in the stroked arc, so an erase with its angles cuts that section.
                    canvas.drawArc(arcBounds, startAngle - 90f, sweepAngle, false, eraserPaint);
                    break;
                }
                case 5: { // filled pie slice
                    fillPaint.setColor(cmd.color);
                    float r = toPixels(cmd.radius, Math.min(w, h));
                    arcBounds.set(px - r, py - r, px + r, py + r);
                    float startAngle = resolve(cmd.startAngle);
                    float sweepAngle = resolve(cmd.sweepAngle);
                    // The start angle is passed unshifted, so 0 lies at 3 o'clock. useCenter true
                    // closes the wedge through the center.
                    canvas.drawArc(arcBounds, startAngle, sweepAngle, true, fillPaint);
                    break;
                }
                case 6: { // stroked rect
                    strokePaint.setColor(cmd.color);
                    // The stroke width is used here as pixels directly, without toPixels.
                    strokePaint.setStrokeWidth(cmd.strokeWidth);
                    float rw = toPixels(cmd.width, w);
                    float rh = toPixels(cmd.height, h);
                    canvas.drawRect(px, py, px + rw, py + rh, strokePaint);
                    break;
                }
                case 7: { // stroked circle
                    strokePaint.setColor(cmd.color);
                    strokePaint.setStrokeWidth(cmd.strokeWidth);
                    float r = toPixels(cmd.radius, Math.min(w, h));
                    canvas.drawCircle(px, py, r, strokePaint);
                    break;
                }
                case 8: { // filled triangle
                    fillPaint.setColor(cmd.color);
                    // For triangles, width and height hold the second vertex and thirdX and thirdY
                    // the third. Each is an absolute position converted against the view size, not
                    // an offset from (x, y).
                    float tx2 = toPixels(cmd.width, w);
                    float ty2 = toPixels(cmd.height, h);
                    float tx3 = toPixels(cmd.thirdX, w);
                    float ty3 = toPixels(cmd.thirdY, h);
                    // The reset drops the previous triangle's contour so that only this triangle
                    // is filled.
                    path.reset();
                    path.moveTo(px, py);
                    path.lineTo(tx2, ty2);
                    path.lineTo(tx3, ty3);
                    path.close();
                    canvas.drawPath(path, fillPaint);
                    break;
                }
            }
        }

        // Compositing the layer here makes erased regions show whatever lies beneath the view, and
        // every path through the loop reaches this restore.
        canvas.restoreToCount(saveCount);
    }

    /** Values in [0, 1] are fractions of {@code size}; anything else is taken as pixels. */
    public static float toPixels(float value, int size) {
        // On a 300 px side, 0.5 gives 150, 1 gives 300 (full size, not 1 px), 2 stays 2 px and
        // -0.5 stays -0.5 px.
        if (value >= 0f && value <= 1f) return value * size;
        return value;
    }

    public final float resolve(StyleValue sv) {
        // A null angle resolves to 0.
        if (sv == null) return 0f;
        if (sv.variable != null) {
            Float current = animatedValues.get(sv.variable);
            // A variable that was never animated gives 0 whatever the multiplier; with progress at
            // 0.25 and multiplier 360 the result is 90.
            return (current != null ? current : 0f) * sv.multiplier;
        }
        return sv.value;
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // Every listener, null included, is passed to ClickListeners.wrap together with this view,
        // and the wrapped result is what gets registered.
        super.setOnClickListener(ClickListeners.wrap(l, this));
    }

    /**
     * Start (or replace) an animation on the given variable.
     */
    public final void animate(String variable, float toValue, int duration, String easing) {
        // Cancel existing animation for this variable
        ValueAnimator existing = animators.get(variable);
        if (existing != null) {
            // The replacement starts from the value the cancelled animator reached: stopped at 0.4
            // on its way to 1, a new animation to 0 runs from 0.4, with no jump.
            existing.cancel();
        }

        Float currentObj = animatedValues.get(variable);
        // The first animation of a name starts from 0.
        float from = currentObj != null ? currentObj : 0f;
        ValueAnimator animator = ValueAnimator.ofFloat(from, toValue);
        // ValueAnimator.setDuration throws IllegalArgumentException for a negative duration.
        animator.setDuration(duration);

        String easingName = easing != null ? easing : "linear";
        switch (easingName) {
            case "ease_in_out":
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                break;
            case "ease_in":
                animator.setInterpolator(new AccelerateInterpolator());
                break;
            case "ease_out":
                animator.setInterpolator(new DecelerateInterpolator());
                break;
            // Null and unrecognized easing names both get linear timing.
            default:
                animator.setInterpolator(new LinearInterpolator());
                break;
        }

        animator.addUpdateListener(anim -> {
            // Each frame stores the new value before invalidate, so the redraw it schedules reads
            // that value through resolve.
            animatedValues.put(variable, (Float) anim.getAnimatedValue());
            invalidate();
        });

        // The map entry stays after the animation finishes, until the next animate call for the
        // name replaces it or detach clears it.
        animators.put(variable, animator);
        animator.start();
    }
}
