/*
 * Pure lookup from a surface kind to an activity index.
 */
package com.tapsdk.tapad.internal;

/**
 * Maps a surface kind (1 portrait, 2 landscape, 3 portrait translucent, 4 landscape translucent)
 * to the index of the ad activity that shows it; an unknown kind gets 0, the portrait one.
 */
public final class OrientationMapper {

    private OrientationMapper() {
    }

    public static int toIndex(int surfaceKind) {
        // Kinds 1 to 4 shift down by one, so 3 gives 2; 0, negatives and anything above 4 give 0.
        return surfaceKind >= 1 && surfaceKind <= 4 ? surfaceKind - 1 : 0;
    }
}
