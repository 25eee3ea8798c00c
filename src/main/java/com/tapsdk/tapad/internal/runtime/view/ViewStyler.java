/*
 * Handles the style attributes shared by view components and reports whether a name was one of
 * them, so subclasses can fall through to their own attributes. Background color and border radius
 * share one GradientDrawable on the view. Setting either attribute keeps the other's earlier
 * effect.
 */
package com.tapsdk.tapad.internal.runtime.view;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * Base class for view components; provides the shared style attributes
 * (backgroundColor, borderRadius, opacity/alpha, elevation).
 */
public abstract class ViewStyler implements ViewComponent {

    /**
     * Applies a shared style attribute (backgroundColor, borderRadius, elevation, etc.).
     * Returns true if the attribute was handled.
     */
    public static boolean applyStyle(View view, String name, String value, float density) {
        // Returns true for the names handled here and false for any other name.
        switch (name) {
            case "backgroundColor": {
                int c = Color.TRANSPARENT;
                if (value != null && !value.isEmpty()) {
                    try {
                        // An unparseable color leaves the background transparent instead of
                        // throwing.
                        c = Color.parseColor(value);
                    } catch (Exception ignored) {}
                }
                // Reusing an existing GradientDrawable keeps its corner radius when only the color
                // changes.
                if (view.getBackground() instanceof GradientDrawable) {
                    ((GradientDrawable) view.getBackground()).setColor(c);
                } else {
                    GradientDrawable drawable = new GradientDrawable();
                    drawable.setColor(c);
                    view.setBackground(drawable);
                }
                return true;
            }
            case "borderRadius": {
                // A non-numeric value makes Float.parseFloat throw NumberFormatException, which
                // reaches the caller; the same holds for opacity and elevation.
                float radiusDp = Float.parseFloat(value);
                GradientDrawable drawable;
                if (view.getBackground() instanceof GradientDrawable) {
                    drawable = (GradientDrawable) view.getBackground();
                } else {
                    drawable = new GradientDrawable();
                    drawable.setColor(Color.TRANSPARENT);
                }
                // dp are rounded to pixels: 3 dp at density 2.75 is 8.25, plus 0.5 is 8.75, which
                // truncates to 8.
                drawable.setCornerRadius((int) (radiusDp * density + 0.5f));
                view.setBackground(drawable);
                return true;
            }
            case "opacity":
            case "alpha":
                // The number is passed to setAlpha unchanged, so 0 is fully transparent and 1 is
                // fully opaque.
                view.setAlpha(Float.parseFloat(value));
                return true;
            case "elevation":
                // Elevation uses the same dp-to-pixel rounding as border radius.
                view.setElevation((int) (Float.parseFloat(value) * density + 0.5f));
                return true;
            // Unknown names leave the view unchanged.
            default:
                return false;
        }
    }
}
