/*
 * Resolves one bundle's directory and single-file bundle under files/dirichlet/bundles, and
 * rejects any id or slot name whose canonical path leaves that tree. withSlotLock creates the
 * directory, locks .slot.lock and runs the action under a lock that holds across threads and
 * processes. promoteCandidate and moveBundleTo take no lock of their own. promoteCandidate rotates
 * the candidate, current and previous files.
 */
package com.tapsdk.tapad.internal.runtime.bundle;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.concurrent.Callable;

/**
 * The candidate/current/previous files of one bundle in files/dirichlet/bundles/<id>/, and the
 * leftover single-file bundle files/dirichlet/bundles/<id>.drch.
 */
public final class BundleFileSlots {

    /**
     * Static because the loader and the preloader each build their own instance for the same
     * bundle; Java file locks are held per process, so threads must be serialized here first.
     */
    public static final Object LOCK = new Object();

    public final File directory;
    public final File bundleFile;

    /**
     * Mirrors hasCachedCoreBundle: the id must be valid and both paths must sit directly under
     * files/dirichlet/bundles once canonical.
     */
    public BundleFileSlots(Context context, String bundleId) {
        if (!IdValidator.isValidId(bundleId)) {
            throw new IllegalArgumentException("invalid bundle slot id");
        }
        // Every path is made canonical before it is compared, so a symlink or ".." in the id or
        // the tree is resolved first.
        File bundlesDir = canonicalize(new File(context.getFilesDir(), "dirichlet/bundles"));
        this.directory = canonicalize(new File(bundlesDir, bundleId));
        this.bundleFile = canonicalize(new File(bundlesDir, bundleId + ".drch"));
        // For example, an id whose directory is a symlink to somewhere else canonicalizes outside
        // bundlesDir. Its parent then no longer equals bundlesDir, and construction fails.
        if (!bundlesDir.equals(directory.getParentFile()) || !bundlesDir.equals(bundleFile.getParentFile())) {
            throw new IllegalArgumentException("bundle slot escaped private bundle directory");
        }
    }

    /**
     * Throws instead of returning a non-canonical path, so a caller's containment check never runs
     * on a path that could still hold a symlink or "..".
     */
    public static File canonicalize(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalStateException("cannot canonicalize bundle path", e);
        }
    }

    public File slotFile(String name) {
        // A name such as "../x" or "a/b" resolves outside the directory or one level too deep, and
        // is refused.
        File file = canonicalize(new File(directory, name));
        if (!directory.equals(file.getParentFile())) {
            throw new IllegalStateException("bundle slot escaped slot root");
        }
        return file;
    }

    /**
     * Runs the action holding the in-process lock and an exclusive lock on the slot's lock file,
     * so another process of the app cannot move the slot files meanwhile.
     */
    public Object withSlotLock(Callable<?> action) throws IOException {
        synchronized (LOCK) {
            // Created while the lock is held, because the lock file lives inside this directory.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("cannot create bundle slot directory");
            }
            // The lock is released before the channel and file close, even when the action throws.
            try (RandomAccessFile file = new RandomAccessFile(slotFile(".slot.lock"), "rw");
                 FileChannel channel = file.getChannel();
                 FileLock lock = channel.lock()) {
                return action.call();
            } catch (IOException | RuntimeException e) {
                // IOException and unchecked exceptions pass through unchanged; any other checked
                // exception from the action is wrapped in an IOException.
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
    }

    public boolean moveBundleTo(File target) {
        // Returns false when the rename fails, for example when the single-file bundle is missing;
        // nothing is copied.
        return bundleFile.renameTo(target);
    }

    /**
     * Promotes the candidate: current becomes previous (replacing an older previous) and the
     * candidate becomes current. Without a current file the previous one is kept, because after
     * an interrupted promotion it already holds the old current. Returns false when a step fails.
     */
    public boolean promoteCandidate() {
        File candidate = slotFile("candidate.drch");
        File current = slotFile("current.drch");
        File previous = slotFile("previous.drch");
        // Without a candidate there is nothing to promote, and the slots are left alone.
        if (!candidate.isFile()) {
            return false;
        }
        // With all three files present, previous is deleted, current becomes previous and
        // candidate becomes current. If this is interrupted after the second step, the next call
        // finds no current, keeps previous and only renames the candidate.
        if (current.exists()) {
            if (previous.exists() && !previous.delete()) {
                return false;
            }
            if (!current.renameTo(previous)) {
                return false;
            }
        }
        return candidate.renameTo(current);
    }
}
