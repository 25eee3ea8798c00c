/*
 * Chooses and validates the archive for one bundle id from three on-disk slots (candidate,
 * current, previous) and a bundled asset, keeping the version registry in step with the files.
 * resolveAndLoad is the main path. It first moves a leftover single bundle file into a slot and
 * repairs a promotion left unfinished by an earlier run. It then tries candidate, current,
 * previous and baseline in that order, stopping at the first archive whose bytes pass the caller's
 * preflight. loadCandidateSlot, loadSlot and resolveAndLoad take no lock themselves; the public
 * wrappers run them inside withSlotLock.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;

import com.tapsdk.tapad.internal.observability.Observability;
import com.tapsdk.tapad.internal.runtime.bundle.BundleFileSlots;
import com.tapsdk.tapad.internal.runtime.bundle.BundleHeaderReader;
import com.tapsdk.tapad.internal.runtime.bundle.BundleVersionRegistry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Loads a bundle archive from the candidate/current/previous file slots or from
 * the bundled asset baseline, checking each one with the caller's preflight.
 */
public final class BundleLoader {

  /**
   * Holds the application context whenever getApplicationContext returns one; the two helpers and
   * the asset reads all use it.
   */
  public final Context appContext;
  public final String bundleId;

  /**
   * Persistent version bookkeeping (staged, current, previous, floor, failures); every version
   * check below reads it rather than relying on file names.
   */
  public final BundleVersionRegistry stateStore;
  /**
   * Resolves the per-bundle slot files and provides the slot lock that the wrappers take.
   */
  public final BundleFileSlots fileSlots;

  public BundleLoader(Context context, String bundleId) {
    // Falls back to the given context if getApplicationContext returns null.
    Context ctx = context.getApplicationContext();
    this.appContext = ctx != null ? ctx : context;
    this.bundleId = bundleId;
    // Both helpers need appContext, so they are built only after it is resolved.
    stateStore = new BundleVersionRegistry(appContext);
    fileSlots = new BundleFileSlots(appContext, bundleId);
  }

  /** Loads the staged candidate slot under the slot lock. */
  public final boolean loadCandidate(BundleLoadAction action) {
    // A null action means nothing could preflight the bytes, so no slot is touched.
    if (action == null) {
      return false;
    }
    try {
      // The locked result comes back as Object and is unboxed here; an IOException from taking the
      // lock counts as not loaded rather than being thrown.
      return (Boolean) fileSlots.withSlotLock(() -> loadCandidateSlot(action));
    } catch (IOException e) {
      return false;
    }
  }

  /** Loads the current slot under the slot lock. */
  public final boolean loadCurrentLocked(BundleLoadAction action) {
    if (action == null) {
      return false;
    }
    try {
      return (Boolean) fileSlots.withSlotLock(() -> loadCurrent(action));
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * A candidate is loaded only when its header matches the staged version and it is newer than the
   * current one; it is promoted once the activation marker is written and the preflight passes.
   */
  public final boolean loadCandidateSlot(BundleLoadAction action) {
    // A missing candidate file just means there is no candidate; no failure is recorded.
    File candidate = fileSlots.slotFile("candidate.drch");
    if (!candidate.isFile()) {
      return false;
    }
    long expected = stateStore.getStagedVersion(bundleId);
    long candidateVersion = BundleHeaderReader.readVersionCode(candidate);
    // Example: staged 7, header 7, floor 5, current 6 passes, while header 6 or current 7 would be
    // rejected. An unreadable header (version ≤ 0) also fails because it cannot equal a positive
    // staged version.
    if (expected <= 0 || candidateVersion != expected || candidateVersion < stateStore.getFloor(bundleId)
        || candidateVersion <= stateStore.getCurrentVersion(bundleId)) {
      // When the header gave no usable version, the staged one is charged instead; if both are ≤
      // 0, discardCandidate records no failure.
      discardCandidate(candidateVersion > 0 ? candidateVersion : expected, candidate, "unowned_or_mismatched");
      return false;
    }
    // A version already marked recently failed is dropped quietly: the file and the staged mark
    // go, but unlike discardCandidate there is no new failure, no activation clear and no event.
    if (stateStore.isRecentlyFailed(bundleId, candidateVersion)) {
      File candidateSlot = fileSlots.slotFile("candidate.drch");
      if (candidateSlot.exists()) { candidateSlot.delete(); }
      stateStore.clearStagedVersion(bundleId);
      return false;
    }
    byte[] bytes = readFileBytes(candidate);
    // The activation marker is written before the preflight runs; failing to read the bytes or to
    // write the marker discards the candidate.
    if (bytes == null || !stateStore.beginActivation(bundleId, candidateVersion)) {
      discardCandidate(candidateVersion, candidate, "activation_marker_failed");
      return false;
    }
    // Candidate bytes must meet the registry floor; 3 is the source code passed for this slot.
    if (!action.preflight(bytes, stateStore.getFloor(bundleId), 3)) {
      discardCandidate(candidateVersion, candidate, "native_preflight_failed");
      return false;
    }
    // Version in the current slot before any file moves, handed to promote as the version being
    // replaced.
    long previousVersion = BundleHeaderReader.readVersionCode(fileSlots.slotFile("current.drch"));
    if (!stateStore.promote(bundleId, candidateVersion, previousVersion)) {
      // If the promotion cannot be recorded, the bytes have still passed preflight, so this counts
      // as a successful load; the file stays in the candidate slot and no active version is set.
      reportLoadEvent(true, "candidate_uncommitted", bytes.length, candidateVersion, null);
      return true;
    }
    if (fileSlots.promoteCandidate()) {
      // Re-read after the move so activate records what the previous slot actually holds now.
      long actualPreviousVersion = BundleHeaderReader.readVersionCode(fileSlots.slotFile("previous.drch"));
      stateStore.activate(bundleId, candidateVersion, actualPreviousVersion);
    }
    // Runs even when promoteCandidate fails, so the active version always matches the bytes that
    // passed preflight.
    stateStore.setActiveVersion(bundleId, candidateVersion);
    reportLoadEvent(true, "candidate", bytes.length, candidateVersion, null);
    return true;
  }

  /**
   * Unlocked body behind loadCurrentLocked: the file must carry the registry's current version and
   * pass the floor, with source code 4.
   */
  public final Boolean loadCurrent(BundleLoadAction action) {
    return loadSlot(action, fileSlots.slotFile("current.drch"),
        stateStore.getCurrentVersion(bundleId), stateStore.getFloor(bundleId), 4, "current");
  }

  /**
   * Single entry point for first-install, upgrade, and rollback.
   *
   * <p>Loading order:
   * 1. Staged candidate archive
   * 2. Current on-disk archive
   * 3. Previous on-disk archive
   * 4. Bundled baseline asset
   */
  public final Boolean resolveAndLoad(BundleLoadAction action) {
    // Move a leftover single-file bundle into the slot its version belongs to.
    File bundleFile = fileSlots.bundleFile;
    // Migration happens only when neither current nor candidate exists, so a leftover file never
    // displaces a slot already in use.
    if (bundleFile.isFile() && !fileSlots.slotFile("current.drch").exists()
        && !fileSlots.slotFile("candidate.drch").exists()) {
      long bundleVersion = BundleHeaderReader.readVersionCode(bundleFile);
      // A header with no positive version cannot be placed anywhere, so the file is deleted.
      if (bundleVersion <= 0) {
        bundleFile.delete();
      } else if (stateStore.getStagedVersion(bundleId) == bundleVersion) {
        fileSlots.moveBundleTo(fileSlots.slotFile("candidate.drch"));
      } else {
        long currentVersion = stateStore.getCurrentVersion(bundleId);
        // Falls back to the active version when no current is recorded. Example: current 0, active
        // 9, file 9 goes to the current slot; current 8, file 9 (not the floor) becomes a newly
        // staged candidate.
        long knownVersion = currentVersion <= 0 ? stateStore.getActiveVersion(bundleId) : currentVersion;
        if (knownVersion != bundleVersion && stateStore.getFloor(bundleId) != bundleVersion) {
          if (fileSlots.moveBundleTo(fileSlots.slotFile("candidate.drch"))) {
            // Staged only after the move succeeds, so a version is never staged without its file.
            stateStore.stageVersion(bundleId, bundleVersion);
          }
        } else if (fileSlots.moveBundleTo(fileSlots.slotFile("current.drch"))) {
          stateStore.forceCurrentVersion(bundleId, bundleVersion);
        }
      }
    }

    // Repair an interrupted promotion: finish it, restore the previous slot,
    // or record the promotion target as failed.
    long promotionTarget = stateStore.getPromotionVersion(bundleId);
    if (promotionTarget > 0) {
      long currentOnDisk = BundleHeaderReader.readVersionCode(fileSlots.slotFile("current.drch"));
      // Current already holds the target, so only the registry activation is written, with
      // whatever the previous slot now holds.
      if (currentOnDisk == promotionTarget) {
        stateStore.activate(bundleId, promotionTarget,
            BundleHeaderReader.readVersionCode(fileSlots.slotFile("previous.drch")));
      } else {
        long candidateOnDisk = BundleHeaderReader.readVersionCode(fileSlots.slotFile("candidate.drch"));
        // The target is still in the candidate slot: retry the move, and activate only if it
        // succeeds.
        if (candidateOnDisk == promotionTarget && fileSlots.promoteCandidate()) {
          stateStore.activate(bundleId, promotionTarget,
              BundleHeaderReader.readVersionCode(fileSlots.slotFile("previous.drch")));
        } else {
          long oldCurrent = stateStore.getPromotionOldCurrent(bundleId);
          // Neither slot holds the target. If current is unreadable or absent and previous still
          // holds the old current, previous is renamed back into current and the target is marked
          // failed against it.
          if (currentOnDisk <= 0 && oldCurrent > 0) {
            long oldPrevious = BundleHeaderReader.readVersionCode(fileSlots.slotFile("previous.drch"));
            if (oldPrevious == oldCurrent) {
              File currentFile = fileSlots.slotFile("current.drch");
              File previous = fileSlots.slotFile("previous.drch");
              // The rename requires current to be absent, not just unreadable; any other outcome
              // falls back to a plain recordFailure.
              if (!currentFile.exists() && previous.isFile() && previous.renameTo(currentFile)) {
                stateStore.markFailedVersion(bundleId, promotionTarget, oldCurrent);
                File candidate = fileSlots.slotFile("candidate.drch");
                if (candidate.exists()) { candidate.delete(); }
              } else {
                stateStore.recordFailure(bundleId, promotionTarget);
                File candidate = fileSlots.slotFile("candidate.drch");
                if (candidate.exists()) { candidate.delete(); }
              }
            } else {
              stateStore.recordFailure(bundleId, promotionTarget);
              File candidate = fileSlots.slotFile("candidate.drch");
              if (candidate.exists()) { candidate.delete(); }
            }
          } else {
            stateStore.recordFailure(bundleId, promotionTarget);
            File candidate = fileSlots.slotFile("candidate.drch");
            if (candidate.exists()) { candidate.delete(); }
          }
        }
      }
    } else {
      // No promotion is pending but an activation attempt is still recorded, so that version is
      // counted as failed. Its candidate file is removed only when the header matches, so a
      // different staged candidate survives.
      long pending = stateStore.getActivationAttempt(bundleId);
      if (pending > 0) {
        stateStore.recordFailure(bundleId, pending);
        if (BundleHeaderReader.readVersionCode(fileSlots.slotFile("candidate.drch")) == pending) {
          File candidate = fileSlots.slotFile("candidate.drch");
          if (candidate.exists()) { candidate.delete(); }
        }
      }
    }

    // Short-circuit chain that stops at the first source that loads. Previous is checked with
    // minimum 0 instead of the floor, and the baseline needs no slot state.
    return loadCandidateSlot(action)
        || loadSlot(action, fileSlots.slotFile("current.drch"),
            stateStore.getCurrentVersion(bundleId), stateStore.getFloor(bundleId), 4, "current")
        || loadSlot(action, fileSlots.slotFile("previous.drch"),
            stateStore.getPreviousVersion(bundleId), 0, 5, "previous")
        || loadAssetBaseline(action, "baseline");
  }

  /** Validates one bundle slot exactly once and applies the activation outcome. */
  public final boolean loadSlot(BundleLoadAction action, File file, long expectedVersion,
      long requiredMinimum, int sourceCode, String source) {
    // A slot with no recorded version (≤ 0) or no file is skipped without recording a failure.
    if (expectedVersion <= 0 || !file.isFile()) {
      return false;
    }
    long actual = BundleHeaderReader.readVersionCode(file);
    // When the header disagrees with the registry, the recorded version is charged. The file
    // length is clamped to 0..Integer.MAX_VALUE before the int cast so a huge length cannot wrap
    // negative.
    if (actual != expectedVersion) {
      stateStore.recordFailure(bundleId, expectedVersion);
      reportLoadEvent(false, source,
          (int) Math.min(Integer.MAX_VALUE, Math.max(0L, file.length())),
          expectedVersion,
          "slot_header_mismatch");
      return false;
    }
    if (stateStore.isRecentlyFailed(bundleId, expectedVersion)) {
      return false;
    }
    byte[] bytes = readFileBytes(file);
    // An unreadable or oversized file returns false without recording a failure, unlike a header
    // or preflight mismatch.
    if (bytes == null) {
      return false;
    }
    if (!action.preflight(bytes, requiredMinimum, sourceCode)) {
      stateStore.recordFailure(bundleId, expectedVersion);
      reportLoadEvent(false, source, bytes.length, expectedVersion, "native_preflight_failed");
      return false;
    }
    // Only a successful preflight updates the active version.
    stateStore.setActiveVersion(bundleId, expectedVersion);
    reportLoadEvent(true, source, bytes.length, expectedVersion, null);
    return true;
  }

  /**
   * Logs one fact, code 15 on success and 16 on failure. It carries the bundle id, the version as
   * a double, the source, the byte count and, when given, the reason.
   */
  public final void reportLoadEvent(boolean success, String source, int sizeBytes,
                               long bundleVersionCode, String reason) {
    try {
      HashMap<String, Object> extra = new HashMap<>();
      extra.put("bundle_id", bundleId);
      extra.put("bundle_version_code", (double) bundleVersionCode);
      extra.put("source", source);
      extra.put("bytes", sizeBytes);
      if (reason != null) extra.put("reason", reason);
      Observability.logFact(success ? 15 : 16, extra, new Object[0]);
    } catch (Throwable ignored) {
      // do not crash on logging failure
    }
  }

  /** Deletes all slot files and the bundle directory if empty, then clears the stored state. */
  public final Object clearSlots() {
    // Delete results are ignored, so a file that fails to delete stays behind while the registry
    // state is still cleared.
    File candidate = fileSlots.slotFile("candidate.drch");
    if (candidate.exists()) { candidate.delete(); }
    File current = fileSlots.slotFile("current.drch");
    if (current.exists()) { current.delete(); }
    File previous = fileSlots.slotFile("previous.drch");
    if (previous.exists()) { previous.delete(); }
    File aggregate = fileSlots.bundleFile;
    if (aggregate.exists()) { aggregate.delete(); }
    File dir = fileSlots.directory;
    File[] children = dir.listFiles();
    // listFiles returns null when the directory cannot be listed; the directory is removed only
    // when it lists as empty.
    if (children != null && children.length == 0) { dir.delete(); }
    stateStore.clearState(bundleId);
    // The null result only fills the Object return; clearBundle discards it.
    return null;
  }

  /** Clears all slots under the slot lock. */
  public final void clearBundle() {
    try {
      fileSlots.withSlotLock(this::clearSlots);
    } catch (IOException ignored) {
      // Slot lock failed; nothing is cleared
    }
  }

  /**
   * Optionally forces a baseline reset (clears all slots, then loads the baseline asset);
   * otherwise resolves the slots under the slot lock.
   */
  public final boolean loadWithFallback(BundleLoadAction action, boolean clearCache, boolean preferBaseline) {
    // clearCache takes precedence over preferBaseline: slots and registry state are wiped before
    // the baseline loads.
    if (clearCache) {
      clearBundle();
      return loadAssetBaseline(action, "forced_baseline");
    }
    // honor baseline preference without touching persistent slots
    if (preferBaseline) {
      return loadAssetBaseline(action, "recovery_baseline");
    }
    try {
      // Migration, promotion repair and the slot chain all run within a single hold of the lock.
      return (Boolean) fileSlots.withSlotLock(() -> resolveAndLoad(action));
    } catch (IOException e) {
      // Slot lock failed — do not touch mutable slot files.
      return loadAssetBaseline(action, "slot_lock_failed_baseline");
    }
  }

  /**
   * 16 MiB (16,777,216 bytes), shared by slot files and the asset baseline.
   */
  private static final int MAX_ARCHIVE_SIZE = 16 * 1024 * 1024;

  /**
   * Returns null instead of throwing for a missing, empty or oversized file. The size is checked
   * before opening and again while streaming, since the file can grow in between; a file of 16 MiB
   * plus one byte is rejected before it is opened.
   */
  public static byte[] readFileBytes(File file) {
    if (!file.isFile() || file.length() <= 0 || file.length() > MAX_ARCHIVE_SIZE) {
      return null;
    }
    try (FileInputStream in = new FileInputStream(file)) {
      byte[] chunk = new byte[16384];
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      int size;
      while ((size = in.read(chunk)) != -1) {
        // Checked before each chunk is written so the buffer never passes the limit; the thrown
        // IOException is caught below and becomes null.
        if (out.size() + size > MAX_ARCHIVE_SIZE) {
          throw new IOException("bundle exceeds host limit");
        }
        out.write(chunk, 0, size);
      }
      return out.toByteArray();
    } catch (IOException e) {
      return null;
    }
  }

  /** Loads the read-only baseline archive bundled in the application assets. */
  public final boolean loadAssetBaseline(BundleLoadAction action, String logSource) {
    // A missing asset or a read error returns false without reporting an event.
    String assetPath = "dirichlet/bundles/" + bundleId + ".drch";
    byte[] baseline = null;
    try (InputStream in = appContext.getAssets().open(assetPath)) {
      byte[] chunk = new byte[16384];
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      int size;
      while ((size = in.read(chunk)) != -1) {
        if (out.size() + size > MAX_ARCHIVE_SIZE) {
          throw new IOException("bundle exceeds host limit");
        }
        out.write(chunk, 0, size);
      }
      baseline = out.toByteArray();
    } catch (IOException e) {
      return false;
    }
    if (baseline == null) return false;
    // The baseline uses minimum 0 and source code 1; a failed preflight is reported with version 0
    // because the header has not been parsed yet.
    if (!action.preflight(baseline, 0, 1)) {
      reportLoadEvent(false, logSource, baseline.length, 0, "native_preflight_failed");
      return false;
    }
    // version code is stored little-endian at offset 80 of the archive header
    long versionCode = 0L;
    // Example: bytes 80..87 = 02 01 00 00 00 00 00 00 give 0x0102 = 258. An archive shorter than
    // 88 bytes leaves the version at 0.
    if (baseline.length >= 88) {
      for (int i = 0; i < 8; i++) {
        versionCode |= (baseline[i + 80] & 0xFFL) << (i * 8);
      }
    }
    // A set top byte bit makes the long negative; such values are stored as 0, like a missing
    // version.
    if (versionCode <= 0) versionCode = 0;

    // The active version follows the baseline even though no slot holds it.
    stateStore.setActiveVersion(bundleId, versionCode);
    reportLoadEvent(true, logSource, baseline.length, versionCode, null);
    return true;
  }

  public final void discardCandidate(long version, File candidate, String reason) {
    // Size is taken before the file is deleted so the event can still report it.
    int size = (int) Math.min(Integer.MAX_VALUE, Math.max(0L, candidate.length()));
    // A version of 0 or less is never charged with a failure.
    if (version > 0) {
      stateStore.recordFailure(bundleId, version);
    }
    File candidateSlot = fileSlots.slotFile("candidate.drch");
    if (candidateSlot.exists()) { candidateSlot.delete(); }
    // After this, a later loadCandidateSlot sees no staged version for this file.
    stateStore.clearStagedVersion(bundleId);
    stateStore.clearActivation(bundleId);
    reportLoadEvent(false, "candidate", size, version, reason);
  }
}
