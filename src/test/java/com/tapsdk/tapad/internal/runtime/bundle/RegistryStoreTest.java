/*
 * Checks RegistryStore.transact(body, write, fallback), where the body reads and writes keyed
 * longs on state loaded from the store's file. Only a call with write set saves its changes, so a
 * fresh instance later reads 5, not the 9 written with write unset. A body that throws, or a file
 * that is not valid JSON, makes transact return the fallback and leaves the file's bytes as they
 * were.
 */
package com.tapsdk.tapad.internal.runtime.bundle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegistryStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void writesPersistAcrossInstancesAndReadsDoNot() {
        new RegistryStore(context).transact((state) -> {
            state.writeLong("core.current_version", 5L);
            return null;
        }, true, null);
        new RegistryStore(context).transact((state) -> {
            state.writeLong("core.current_version", 9L);
            return null;
        }, false, null);
        assertEquals(5L, new RegistryStore(context).transact((state) -> state.readLong("core.current_version"), false, -1L));
    }

    @Test
    public void throwingTransactionOrCorruptFileGivesFallbackAndLeavesTheFile() throws Exception {
        RegistryStore store = new RegistryStore(context);
        store.transact((state) -> {
            state.writeLong("core.floor", 3L);
            return null;
        }, true, null);
        // Snapshot of the saved file, compared byte for byte after the throwing write below.
        byte[] before = Files.readAllBytes(store.file.toPath());
        assertEquals("fallback", store.transact((state) -> {
            state.writeLong("core.floor", 4L);
            throw new IllegalStateException("boom");
        }, true, "fallback"));
        assertArrayEquals(before, Files.readAllBytes(store.file.toPath()));

        // With the file no longer JSON, the call returns the fallback false rather than the body's
        // true, and the corrupt text must survive even though write is set.
        Files.write(store.file.toPath(), "{not json".getBytes("UTF-8"));
        assertEquals(false, store.transact((state) -> {
            state.writeLong("core.floor", 4L);
            return true;
        }, true, false));
        assertEquals("{not json", new String(Files.readAllBytes(store.file.toPath()), "UTF-8"));
    }
}
