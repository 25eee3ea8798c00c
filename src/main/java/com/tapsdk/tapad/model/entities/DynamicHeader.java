/*
 * Immutable header description; mode is kept as given and not read here.
 */
package com.tapsdk.tapad.model.entities;

import java.util.List;

/**
 * A request header the ad's landing page is loaded with: its name, its values and the core's
 * mode for it.
 */
public final class DynamicHeader {
    public final String name;
    public final List<String> valueList;
    public final int mode;

    public DynamicHeader(String name, List<String> valueList, int mode) {
        this.name = name;
        this.valueList = valueList;
        this.mode = mode;
    }

    /** Several values go in one header, comma separated, as HTTP repeats a header. */
    public String value() {
        // For example ["a", "b"] gives "a, b". An empty list gives "", and a null list throws.
        return String.join(", ", valueList);
    }
}
