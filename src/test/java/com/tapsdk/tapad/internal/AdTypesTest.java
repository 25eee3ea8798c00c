/*
 * Checks that AdTypes.parseAdType maps ad-type names to their codes regardless of case, spaces,
 * underscores and hyphens, and gives 0 for unknown names, separator-only text and null.
 */
package com.tapsdk.tapad.internal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AdTypesTest {

    @Test
    public void aliasesWithSeparatorsAndCaseMapToTheirCodes() {
        assertEquals(2, AdTypes.parseAdType("Reward_Video"));
        assertEquals(2, AdTypes.parseAdType("rewarded-ad"));
        assertEquals(1, AdTypes.parseAdType(" banner ad "));
        assertEquals(3, AdTypes.parseAdType("SPLASH"));
        assertEquals(4, AdTypes.parseAdType("feed_native"));
        assertEquals(5, AdTypes.parseAdType("interstitial-ad"));
        assertEquals(6, AdTypes.parseAdType("Express Feed"));
    }

    @Test
    public void unknownEmptyAndNullGiveZero() {
        assertEquals(0, AdTypes.parseAdType("video"));
        // A string of only separators gives 0, like an unknown name.
        assertEquals(0, AdTypes.parseAdType(" -_ "));
        assertEquals(0, AdTypes.parseAdType(null));
    }
}
