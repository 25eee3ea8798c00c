/*
 * Checks BundleFileSlots.promoteCandidate for the "style" slots, reading each slot's version back
 * through BundleHeaderReader. A candidate becomes current, the old current replaces previous, and
 * the candidate file is gone afterwards. With no candidate, promotion returns false. With a
 * candidate but no current, the existing previous is kept.
 */
package com.tapsdk.tapad.internal.runtime.bundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BundleFileSlotsTest {

    private final BundleFileSlots slots = new BundleFileSlots(RuntimeEnvironment.getApplication(), "style");

    private long version(String name) {
        return BundleHeaderReader.readVersionCode(slots.slotFile(name));
    }

    @Test
    public void rotationMovesCurrentToPreviousAndCandidateToCurrent() throws Exception {
        // Versions 1, 2 and 3 make each file's origin visible after the rotation; previous ends at
        // 2, so the old previous (1) is dropped.
        TestBundles.write(slots.slotFile("previous.drch"), 1L);
        TestBundles.write(slots.slotFile("current.drch"), 2L);
        TestBundles.write(slots.slotFile("candidate.drch"), 3L);
        assertTrue(slots.promoteCandidate());
        assertEquals(3L, version("current.drch"));
        assertEquals(2L, version("previous.drch"));
        assertFalse(slots.slotFile("candidate.drch").exists());
    }

    @Test
    public void withoutCurrentThePreviousIsKept() throws Exception {
        TestBundles.write(slots.slotFile("previous.drch"), 2L);
        // No candidate yet, so nothing is promoted and previous must still hold 2 afterwards.
        assertFalse(slots.promoteCandidate());
        TestBundles.write(slots.slotFile("candidate.drch"), 3L);
        assertTrue(slots.promoteCandidate());
        assertEquals(3L, version("current.drch"));
        assertEquals(2L, version("previous.drch"));
    }
}
