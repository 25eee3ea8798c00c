/*
 * Canvas component with parsers for draw-command values. parseValue turns text into a StyleValue
 * that CanvasView.resolve evaluates at draw time. parseColor turns a color string into a packed
 * color int.
 */
package com.tapsdk.tapad.internal.runtime.view;

import android.graphics.Color;

public final class CanvasComponent extends ViewStyler {

    @Override
    public int getType() {
        return 6;
    }

    @Override
    public String getName() {
        return "Canvas";
    }

    /** Parses a number, "var:name" or "var:name*multiplier". */
    public static StyleValue parseValue(String raw) {
        String trimmed = raw.trim();
        // "var:progress*360" gives variable "progress" with multiplier 360, and "var:progress"
        // keeps the default multiplier 1.
        if (trimmed.startsWith("var:")) {
            String expr = trimmed.substring(4);
            int starIdx = expr.indexOf('*');
            // The star must follow at least one character, so "var:*2" takes "*2" as the whole
            // variable name.
            if (starIdx > 0) {
                StyleValue sv = new StyleValue();
                sv.variable = expr.substring(0, starIdx).trim();
                sv.multiplier = Float.parseFloat(expr.substring(starIdx + 1).trim());
                return sv;
            }
            StyleValue sv = new StyleValue();
            sv.variable = expr;
            return sv;
        }
        StyleValue sv = new StyleValue();
        // Non-numeric text makes Float.parseFloat throw NumberFormatException, which reaches the
        // caller.
        sv.value = Float.parseFloat(trimmed);
        return sv;
    }

    public static int parseColor(String color) {
        // Null, empty and unparseable strings all fall back to white.
        if (color == null || color.isEmpty()) return Color.WHITE;
        try {
            return Color.parseColor(color.trim());
        } catch (Exception ignored) {
            return Color.WHITE;
        }
    }
}
