/*
 * Boots the bundle runtime over slot files and registry records that each test prepares first.
 * Each test then checks which core version EngineStandIn was given and what the registry and slot
 * files hold afterwards. writeBundle produces a minimal archive: the DRCH magic, 16-bit values at
 * offsets 4 and 6, an int at 76, the version as a little-endian long at 80, and a JSON payload
 * from 88 whose id EngineStandIn checks. The cases are a corrupt current slot falling back to
 * version 1, a staged candidate promoted with the old current moved to previous, and a refused
 * candidate quarantined.
 */
package com.tapsdk.tapad.internal.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tapsdk.tapad.RuntimeTestSupport;
import com.tapsdk.tapad.internal.runtime.bundle.BundleFileSlots;
import com.tapsdk.tapad.internal.runtime.bundle.BundleHeaderReader;
import com.tapsdk.tapad.internal.runtime.bundle.BundleVersionRegistry;
import com.tapsdk.tapad.stubs.EngineStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Boots through BundleRuntimeManager and BundleLoader with slot files and registry state made first. */
@RunWith(RobolectricTestRunner.class)
public class BundleBootTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private BundleVersionRegistry registry;
    private BundleFileSlots slots;

    @Before
    public void setUp() {
        RuntimeTestSupport.freshProcess();
        registry = new BundleVersionRegistry(context);
        slots = new BundleFileSlots(context, "core");
    }

    /** A core archive of the given version whose payload names the given bundle id. */
    private static void writeBundle(File file, long version, String id) throws IOException {
        byte[] payload = ("{\"id\":\"" + id + "\",\"modules\":{\"core/module.wasm\":[\"ad_create_instance\"]}}")
                .getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocate(88 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("DRCH".getBytes(StandardCharsets.US_ASCII)).putShort(4, (short) 1).putShort(6, (short) 1);
        // The int at 76 equals the byte count from offset 80 to the end, that is the 8-byte
        // version plus the payload; a 60-byte payload gives 68.
        buffer.putInt(76, 88 + payload.length - 80).putLong(80, version);
        // Indexed puts do not move the buffer position (only the DRCH put advanced it, to 4), so
        // it is set to 88 before the payload is appended.
        buffer.position(88);
        buffer.put(payload);
        // On a fresh process the slot directory may not exist yet, so the parent directory is
        // created before writing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(buffer.array());
        }
    }

    private boolean boot() {
        return BundleRuntimeManager.getInstance().loadBundles(context);
    }

    @Test
    public void corruptCurrentWithANewerRecordedVersionFallsBackToTheBaseline() throws IOException {
        // The registry records version 5 as current while the current slot holds 200 zero bytes,
        // which lack the DRCH header.
        registry.forceCurrentVersion("core", 5L);
        File current = slots.slotFile("current.drch");
        current.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(current)) {
            out.write(new byte[200]);
        }
        // loadBundles still returns true despite the unreadable current slot; the checks show
        // version 1 was loaded and made active instead, and version 5 was marked as recently
        // failed.
        assertTrue(boot());
        assertEquals(1L, EngineStandIn.bundles.get("core").version);
        assertEquals(1L, registry.getActiveVersion("core"));
        assertTrue(registry.isRecentlyFailed("core", 5L));
    }

    /** Current version 2 on disk, and a staged version 3 candidate whose payload names candidateId. */
    private void stageOverCurrent(String candidateId) throws IOException {
        writeBundle(slots.slotFile("current.drch"), 2L, "core");
        registry.forceCurrentVersion("core", 2L);
        // The candidate's payload id is the parameter, so any value other than "core" yields a
        // candidate that EngineStandIn refuses.
        writeBundle(slots.slotFile("candidate.drch"), 3L, candidateId);
        registry.stageVersion("core", 3L);
    }

    @Test
    public void stagedCandidateIsPromotedOnTheNextBoot() throws IOException {
        stageOverCurrent("core");
        assertTrue(boot());
        assertEquals(3L, EngineStandIn.bundles.get("core").version);
        assertEquals(3L, registry.getCurrentVersion("core"));
        assertEquals(2L, registry.getPreviousVersion("core"));
        // Promotion rotates the files as well as the registry records: the header versions read
        // from disk show 3 in current and 2 in previous, and the candidate slot is gone.
        assertEquals(3L, BundleHeaderReader.readVersionCode(slots.slotFile("current.drch")));
        assertEquals(2L, BundleHeaderReader.readVersionCode(slots.slotFile("previous.drch")));
        assertFalse(slots.slotFile("candidate.drch").exists());
    }

    @Test
    public void candidateTheEngineRefusesIsQuarantinedAndTheCurrentOneStays() throws IOException {
        stageOverCurrent("not-core");
        assertTrue(boot());
        // After the refusal, the existing version 2 keeps running, the candidate file is deleted
        // and the staged version reads 0, which leaves nothing staged for the next boot.
        assertEquals(2L, EngineStandIn.bundles.get("core").version);
        assertEquals(2L, registry.getCurrentVersion("core"));
        assertTrue(registry.isRecentlyFailed("core", 3L));
        assertFalse(slots.slotFile("candidate.drch").exists());
        assertEquals(0L, registry.getStagedVersion("core"));
    }
}
