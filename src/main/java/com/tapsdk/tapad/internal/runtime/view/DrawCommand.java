package com.tapsdk.tapad.internal.runtime.view;

/**
 * A single draw operation for {@link CanvasView}.
 */
public final class DrawCommand {

    /**
     * This is the shape code read by CanvasView.onDraw: 1, 3, 5 and 8 fill, 4, 6 and 7 stroke, and
     * 2, 9 and 10 erase.
     */
    public final int type;
    /**
     * Values in [0, 1] are fractions of the view size, as in CanvasView.toPixels.
     */
    public final float x, y, radius, width, height, strokeWidth;
    public final int color;
    // Angles, resolved against the animated variables at draw time
    public StyleValue startAngle;
    public StyleValue sweepAngle;
    // Third vertex of a triangle
    public float thirdX, thirdY;

    public DrawCommand(int type, float x, float y, float radius,
                       float width, float height, int color, float strokeWidth) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.radius = radius;
        this.width = width;
        this.height = height;
        this.color = color;
        this.strokeWidth = strokeWidth;
    }
}
