package com.tapsdk.tapad.internal.runtime.view;

/** A style value that is either a constant, a variable, or variable * constant. */
public final class StyleValue {
    public String variable;   // null if constant
    public float value;       // constant value (when variable is null)
    /**
     * Defaults to 1, so a bare "var:name" yields the variable unchanged.
     */
    public float multiplier = 1f;  // multiplier applied to the variable
}
