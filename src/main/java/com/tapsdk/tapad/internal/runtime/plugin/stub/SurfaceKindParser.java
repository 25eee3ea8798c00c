/*
 * Converts a stored surface kind name back to its code: PORTRAIT 1, LANDSCAPE 2,
 * PORTRAIT_TRANSLUCENT 3, LANDSCAPE_TRANSLUCENT 4, matching the names createSurface writes.
 * Matching is exact and case-sensitive; null throws NullPointerException and any other name throws
 * IllegalArgumentException.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

public abstract class SurfaceKindParser {

    public static int parseSurfaceKind(String name) {
        if (name == null) {
            throw new NullPointerException("Name is null");
        }
        if (name.equals("PORTRAIT")) {
            return 1;
        }
        if (name.equals("LANDSCAPE")) {
            return 2;
        }
        if (name.equals("PORTRAIT_TRANSLUCENT")) {
            return 3;
        }
        if (name.equals("LANDSCAPE_TRANSLUCENT")) {
            return 4;
        }
        throw new IllegalArgumentException("No enum constant com.tapsdk.tapad.internal.runtime.plugin.stub.WasmAdSurfaceHost.SurfaceKind." + name);
    }
}
