/*
 * Each transact call reads registry.json through AtomicFile into a RegistryState and lets the
 * transaction read or change it. For writes, it saves the state's JSON back as one atomic replace.
 * All of this runs under a lock shared by every instance.
 */
package com.tapsdk.tapad.internal.runtime.bundle;

import android.content.Context;
import android.util.AtomicFile;

import com.tapsdk.tapad.internal.runtime.AssignmentStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The bundle registry JSON in app-private storage, read and written one transaction at a time.
 */
public final class RegistryStore {

    /**
     * Static because every BundleVersionRegistry builds its own store over the same file, so a
     * per-instance lock would let two read-modify-write transactions overwrite each other.
     */
    public static final Object LOCK = new Object();

    public final File file;

    public RegistryStore(Context context) {
        // The file sits in the same dirichlet/bundles directory as the bundle slots.
        this.file = new File(context.getFilesDir(), "dirichlet/bundles/registry.json");
    }

    /**
     * Loads the state, applies the transaction and, when write is set, saves the result. Any
     * failure (unreadable or corrupt file, a throwing transaction, a failed save) returns fallback
     * and leaves the file as it was.
     */
    public Object transact(RegistryTransaction tx, boolean write, Object fallback) {
        synchronized (LOCK) {
            AtomicFile atomicFile = new AtomicFile(file);
            try {
                RegistryState state;
                try {
                    // A corrupt file throws here and the call returns fallback; only a missing
                    // file starts from an empty state.
                    state = new RegistryState(new JSONObject(new String(atomicFile.readFully(), StandardCharsets.UTF_8)));
                } catch (FileNotFoundException missing) {
                    // No registry yet: every key reads as unset.
                    state = new RegistryState();
                }
                Object result = tx.apply(state);
                // A read-only call returns the result even if the transaction changed the state,
                // and nothing is saved.
                if (!write) return result;
                File parent = file.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) return fallback;
                // A failed write keeps the previous file.
                return AssignmentStore.writeAtomically(atomicFile,
                        state.json.toString().getBytes(StandardCharsets.UTF_8)) ? result : fallback;
            } catch (Throwable error) {
                // Throwable is caught, so even an Error from the transaction becomes fallback.
                return fallback;
            }
        }
    }
}
