/*
 * Checks BundleVersionRegistry's rules for the "style" bundle. A staged version must be above the
 * current version, the version already staged and the floor; otherwise staging is silently
 * ignored. Marking a version failed rolls current back to the given version, sets the floor to the
 * failed version and counts that version as recently failed. validateDescriptor answers null for
 * an acceptable version and a reason string otherwise.
 */
package com.tapsdk.tapad.internal.runtime.bundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BundleVersionRegistryTest {

    private final BundleVersionRegistry registry = new BundleVersionRegistry(RuntimeEnvironment.getApplication());

    private static BundleDescriptor descriptor(long version) {
        return new BundleDescriptor("style", "https://bundles.invalid/style.drch", version,
                "0".repeat(64), 100L, 1, 1, "0".repeat(64));
    }

    @Test
    public void stagingMustBeatCurrentStagedAndFloor() {
        registry.forceCurrentVersion("style", 5L);
        registry.stageVersion("style", 5L);
        // 5 equals current, so it is not newer; nothing is staged, and 0 stands for none staged.
        assertEquals(0L, registry.getStagedVersion("style"));
        registry.stageVersion("style", 7L);
        // 6 is above current 5 but not above the staged 7, so 7 stays.
        registry.stageVersion("style", 6L);
        assertEquals(7L, registry.getStagedVersion("style"));
        registry.stageVersion("style", 8L);
        assertEquals(8L, registry.getStagedVersion("style"));
    }

    @Test
    public void markFailedRollsBackButKeepsTheFloor() {
        registry.forceCurrentVersion("style", 9L);
        registry.markFailedVersion("style", 9L, 4L);
        assertEquals(4L, registry.getCurrentVersion("style"));
        assertEquals(9L, registry.getFloor("style"));
        // 8 is above the rolled-back current 4 but not above the floor 9, so staging is refused.
        registry.stageVersion("style", 8L);
        assertEquals(0L, registry.getStagedVersion("style"));
        // 9 equals the floor and is refused as "not_newer"; 10 is above it and passes.
        assertEquals("not_newer", registry.validateDescriptor(descriptor(9L)));
        assertNull(registry.validateDescriptor(descriptor(10L)));
    }

    @Test
    public void failedVersionCountsAsRecent() {
        registry.recordFailure("style", 12L);
        assertTrue(registry.isRecentlyFailed("style", 12L));
        assertFalse(registry.isRecentlyFailed("style", 11L));
        assertEquals("recent_failed", registry.validateDescriptor(descriptor(12L)));
        registry.markFailedVersion("style", 13L, 2L);
        assertTrue(registry.isRecentlyFailed("style", 13L));
    }
}
