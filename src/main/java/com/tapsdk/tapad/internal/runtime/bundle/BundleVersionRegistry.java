/*
 * Keeps per-bundle version state as flat JSON keys made of the bundle id plus a suffix, and moves
 * a bundle through staging, activation, promotion, failure and rollback. Public entry points wrap
 * a helper in store.transact, passing false for pure reads and true for calls that change state;
 * the helpers, static where they need no clock, work on the RegistryState handed to them. An
 * activation is opened with beginActivation, may be promoted under the same version, and is then
 * committed by activate or rolled back by markFailedVersion. A missing key reads as 0, and the
 * floor key only ever rises.
 */
package com.tapsdk.tapad.internal.runtime.bundle;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashSet;

/**
 * State machine for bundle activation and failure handling, kept in a {@link RegistryStore}.
 */
public final class BundleVersionRegistry {

    /**
     * Backing store that every entry point goes through, passing a callback that receives the
     * RegistryState.
     */
    public final RegistryStore store;
    /**
     * Time source for failure, activation and delivery timestamps; it is the wall clock here, so
     * time can move backwards, and the stability and failure checks guard for that.
     */
    public final Clock clock;

    public BundleVersionRegistry(Context context) {
        this.store = new RegistryStore(context);
        this.clock = System::currentTimeMillis;
    }

    public long getActiveVersion(String bundleId) {
        return (Long) store.transact((state) -> resolveActiveVersion(bundleId, state), false, 0L);
    }

    public long getCurrentVersion(String bundleId) {
        return (Long) store.transact((state) -> readCurrentVersion(bundleId, state), false, 0L);
    }

    public long getPreviousVersion(String bundleId) {
        return (Long) store.transact((state) -> readPreviousVersion(bundleId, state), false, 0L);
    }

    /**
     * Static readers work on a state already inside a transaction, so a helper can combine several
     * reads and writes in one call.
     */
    public static Long readCurrentVersion(String bundleId, RegistryState state) {
        return state.readLong(bundleId + ".current_version");
    }

    public static Long readPreviousVersion(String bundleId, RegistryState state) {
        return state.readLong(bundleId + ".previous_version");
    }

    /**
     * Falls back from active to current to floor, skipping any value of 0 or less; with no active
     * key, current 0 and floor 4, the result is 4.
     */
    public static Long resolveActiveVersion(String bundleId, RegistryState state) {
        long active = state.readLong(bundleId + ".active_version");
        if (active > 0L) return active;
        long current = readCurrentVersion(bundleId, state);
        return current > 0L ? current : readFloor(bundleId, state);
    }

    public long getStagedVersion(String bundleId) {
        return (Long) store.transact((state) -> readStagedVersion(bundleId, state), false, 0L);
    }

    public static Long readStagedVersion(String bundleId, RegistryState state) {
        return state.readLong(bundleId + ".staged_version");
    }

    public static long readFloor(String bundleId, RegistryState state) {
        return state.readLong(bundleId + ".floor");
    }

    public long getPromotionVersion(String bundleId) {
        return (Long) store.transact((state) -> readPromotionVersion(bundleId, state), false, 0L);
    }

    public static Long readPromotionVersion(String bundleId, RegistryState state) {
        return state.readLong(bundleId + ".promotion_version");
    }

    public long getPromotionOldCurrent(String bundleId) {
        return (Long) store.transact((state) -> readPromotionOldCurrent(bundleId, state), false, 0L);
    }

    public static Long readPromotionOldCurrent(String bundleId, RegistryState state) {
        return state.readLong(bundleId + ".promotion_old_current");
    }

    public long getFloor(String bundleId) {
        return (Long) store.transact((state) -> readFloor(bundleId, state), false, 0L);
    }

    public long getActivationAttempt(String bundleId) {
        return (Long) store.transact((state) -> readActivationAttempt(bundleId, state), false, 0L);
    }

    public static Long readActivationAttempt(String bundleId, RegistryState state) {
        return state.readLong(bundleId + ".activation_attempt");
    }

    public void setActiveVersion(String bundleId, long version) {
        // Non-positive versions are ignored, because 0 is how the registry reads a missing key.
        if (version <= 0L) return;
        store.transact((state) -> {
            state.writeLong(bundleId + ".active_version", version);
            return null;
        }, true, null);
    }

    public void stageVersion(String bundleId, long version) {
        store.transact((state) -> stageIfNewer(bundleId, version, state), true, null);
    }

    public void clearStagedVersion(String bundleId) {
        store.transact((state) -> removeStagedVersion(bundleId, state), true, null);
    }

    /**
     * Stages only above the highest of current, staged and floor: with current 5, staged 7 and
     * floor 6, version 7 is ignored and 8 replaces the staged value.
     */
    public static Object stageIfNewer(String bundleId, long version, RegistryState state) {
        long current = state.readLong(bundleId + ".current_version");
        long staged = state.readLong(bundleId + ".staged_version");
        long floor = readFloor(bundleId, state);
        long barrier = Math.max(current, staged);
        barrier = Math.max(barrier, floor);
        if (version > barrier) state.writeLong(bundleId + ".staged_version", version);
        return null;
    }

    public static Object removeStagedVersion(String bundleId, RegistryState state) {
        state.json.remove(bundleId + ".staged_version");
        return null;
    }

    public boolean beginActivation(String bundleId, long version) {
        if (version <= 0L) return false;
        return (Boolean) store.transact((state) -> recordActivationAttempt(bundleId, version, state), true, false);
    }

    public static Boolean recordActivationAttempt(String bundleId, long version, RegistryState state) {
        state.writeLong(bundleId + ".activation_attempt", version);
        // removeKeyAndConcat removes one key and returns the name of the next one, so this removes
        // promotion_version and then promotion_old_current; any promotion left from an earlier
        // attempt has to be redone for this version.
        state.json.remove(JsonKeyRemover.removeKeyAndConcat(state.json, bundleId + ".promotion_version", bundleId, ".promotion_old_current"));
        return true;
    }

    public boolean promote(String bundleId, long version, long oldCurrent) {
        if (version <= 0L) return false;
        return (Boolean) store.transact((state) -> promoteIfAttempted(bundleId, version, oldCurrent, state), true, false);
    }

    public static Boolean promoteIfAttempted(String bundleId, long version, long oldCurrent, RegistryState state) {
        // Promotion is refused unless the recorded attempt is exactly this version, which ties
        // promote to a matching beginActivation; a negative oldCurrent is stored as 0.
        if (state.readLong(bundleId + ".activation_attempt") != version) return false;
        state.writeLong(bundleId + ".promotion_version", version);
        state.writeLong(bundleId + ".promotion_old_current", Math.max(0L, oldCurrent));
        return true;
    }

    public void clearActivation(String bundleId) {
        store.transact((state) -> clearActivationAttempt(bundleId, state), true, null);
    }

    public static Object clearActivationAttempt(String bundleId, RegistryState state) {
        state.json.remove(JsonKeyRemover.removeKeyAndConcat(state.json, JsonKeyRemover.removeKeyAndConcat(state.json, bundleId + ".activation_attempt", bundleId, ".promotion_version"), bundleId, ".promotion_old_current"));
        return null;
    }

    public void activate(String bundleId, long version, long previousVersion) {
        if (version <= 0L) {
            return;
        }
        store.transact((state) ->
                commitActivation(bundleId, version, previousVersion, state), true, false);
    }

    /**
     * Makes the version both current and active and ends any pending attempt and promotion, in a
     * single transaction.
     */
    public Boolean commitActivation(String bundleId, long version, long previousVersion, RegistryState state) {
        state.writeLong(bundleId + ".current_version", version);
        state.writeLong(bundleId + ".active_version", version);
        state.json.remove(JsonKeyRemover.removeKeyAndConcat(state.json, JsonKeyRemover.removeKeyAndConcat(state.json, bundleId + ".activation_attempt", bundleId, ".promotion_version"), bundleId, ".promotion_old_current"));
        // A positive previousVersion is kept as the rollback target; otherwise an existing
        // positive value survives and a non-positive stored entry is removed.
        if (previousVersion > 0L) {
            state.writeLong(bundleId + ".previous_version", previousVersion);
        } else if (state.readLong(bundleId + ".previous_version") <= 0L) {
            state.json.remove(bundleId + ".previous_version");
        }
        // A staged version at or below the committed one is obsolete; a newer staged version stays
        // queued.
        if (state.readLong(bundleId + ".staged_version") <= version) {
            state.json.remove(bundleId + ".staged_version");
        }
        // The floor only rises, so later staging and descriptors must exceed every version ever
        // committed.
        if (version > readFloor(bundleId, state)) {
            state.writeLong(bundleId + ".floor", version);
        }
        // Stamps the activation with the current session generation and time and wipes delivery
        // evidence, which restarts the count that evaluateStability measures.
        state.writeLong(bundleId + ".external_activated_generation", state.readLong("host.session_generation"));
        state.writeLong(bundleId + ".external_activated_at", clock.nowMillis());
        state.json.remove(JsonKeyRemover.removeKeyAndConcat(state.json, bundleId + ".delivery_success_generation", bundleId, ".delivery_success_at"));
        return true;
    }

    public boolean isRecentlyFailed(String bundleId, long version) {
        if (version <= 0L) return false;
        // checkRecentFailure may delete an expired failure entry, so this check passes true like
        // the other calls that change state.
        return (Boolean) store.transact((state) -> checkRecentFailure(bundleId, version, clock.nowMillis(), state), true, false);
    }

    public void markFailedVersion(String bundleId, long failedVersion, long fallbackVersion) {
        if (failedVersion <= 0L || fallbackVersion <= 0L) return;
        store.transact((state) ->
                markFailed(bundleId, failedVersion, fallbackVersion, state), true, false);
    }

    /**
     * Rolls back to fallbackVersion as both current and active and stamps the failure time;
     * previous, staged and activation keys are dropped, but the floor is left alone, so a later
     * staged version must still exceed it.
     */
    public Boolean markFailed(String bundleId, long failedVersion, long fallbackVersion, RegistryState state) {
        HashSet<String> failed = new HashSet<>(state.readStringSet(bundleId + ".failed_versions"));
        failed.add(Long.toString(failedVersion));
        state.writeStringSet(bundleId + ".failed_versions", failed);
        state.writeLong(bundleId + ".failed_at." + failedVersion, clock.nowMillis());
        state.writeLong(bundleId + ".current_version", fallbackVersion);
        state.writeLong(bundleId + ".active_version", fallbackVersion);
        state.json.remove(JsonKeyRemover.removeKeyAndConcat(state.json, JsonKeyRemover.removeKeyAndConcat(state.json, JsonKeyRemover.removeKeyAndConcat(state.json, JsonKeyRemover.removeKeyAndConcat(state.json, bundleId + ".previous_version", bundleId, ".staged_version"), bundleId, ".activation_attempt"), bundleId, ".promotion_version"), bundleId, ".promotion_old_current"));
        return true;
    }

    public void clearState(String bundleId) {
        store.transact((state) -> removeAllState(bundleId, state), true, null);
    }

    public static Object removeAllState(String bundleId, RegistryState state) {
        // The nested calls remove the version, activation and delivery keys in turn; floor,
        // failed_versions and failed_at entries are kept, so both still apply after a reset.
        state.json.remove(JsonKeyRemover.removeKeyAndConcat(state.json, JsonKeyRemover.removeKeyAndConcat(state.json, JsonKeyRemover.removeKeyAndConcat(state.json, JsonKeyRemover.removeKeyAndConcat(state.json, JsonKeyRemover.removeKeyAndConcat(state.json, JsonKeyRemover.removeKeyAndConcat(state.json, JsonKeyRemover.removeKeyAndConcat(state.json, JsonKeyRemover.removeKeyAndConcat(state.json, JsonKeyRemover.removeKeyAndConcat(state.json, JsonKeyRemover.removeKeyAndConcat(state.json, bundleId + ".active_version", bundleId, ".current_version"), bundleId, ".previous_version"), bundleId, ".staged_version"), bundleId, ".activation_attempt"), bundleId, ".promotion_version"), bundleId, ".promotion_old_current"), bundleId, ".external_activated_generation"), bundleId, ".external_activated_at"), bundleId, ".delivery_success_generation"), bundleId, ".delivery_success_at"));
        return null;
    }

    public void recordCoreDeliverySuccess() {
        store.transact((state) -> recordDeliverySuccess("core", state), true, null);
    }

    /**
     * Ties delivery evidence to the session generation in effect now; evaluateStability uses it
     * only when it is at least as new as the activation.
     */
    public Object recordDeliverySuccess(String bundleId, RegistryState state) {
        state.writeLong(bundleId + ".delivery_success_generation", state.readLong("host.session_generation"));
        state.writeLong(bundleId + ".delivery_success_at", clock.nowMillis());
        return null;
    }

    public boolean isCoreStable(boolean processMarkedSuccessful) {
        return (Boolean) store.transact((state) -> evaluateStability(processMarkedSuccessful, "core", state), true, false);
    }

    /**
     * Each call starts a new session by raising the generation first, even when the process was
     * not marked successful.
     */
    public Boolean evaluateStability(boolean processMarkedSuccessful, String bundleId, RegistryState state) {
        long generation = state.readLong("host.session_generation") + 1L;
        state.writeLong("host.session_generation", generation);
        if (!processMarkedSuccessful) return false;
        long activatedGeneration = state.readLong(bundleId + ".external_activated_generation");
        long activatedAt = state.readLong(bundleId + ".external_activated_at");
        long now = clock.nowMillis();
        // Missing evidence, or an activation time later than now, restarts the count from this
        // session and returns false.
        if (activatedGeneration <= 0L || activatedAt <= 0L || now < activatedAt) {
            state.writeLong(bundleId + ".external_activated_generation", generation);
            state.writeLong(bundleId + ".external_activated_at", now);
            state.json.remove(JsonKeyRemover.removeKeyAndConcat(state.json, bundleId + ".delivery_success_generation", bundleId, ".delivery_success_at"));
            return false;
        }
        long successGeneration = state.readLong(bundleId + ".delivery_success_generation");
        long successAt = state.readLong(bundleId + ".delivery_success_at");
        // Delivery success evidence replaces activation evidence only when it is at least as recent;
        // without a success timestamp the activation time is used.
        long evidenceGeneration = successGeneration >= activatedGeneration ? successGeneration : activatedGeneration;
        long evidenceAt = successGeneration >= activatedGeneration && successAt > 0L ? successAt : activatedAt;
        // Stability needs three sessions and seven days (604,800,000 ms) since the evidence: if
        // activated in generation 5 with no newer delivery, the call that raises the generation to
        // 8 passes the session test.
        return generation - evidenceGeneration >= 3L
                && now >= evidenceAt
                && now - evidenceAt >= 7L * 24L * 60L * 60L * 1000L;
    }

    /**
     * Records a failure without moving current or active, and clears the staged, attempt or
     * promotion keys only when they name the failed version.
     */
    public Object applyFailure(String bundleId, long version, RegistryState state) {
        HashSet<String> failed = new HashSet<>(state.readStringSet(bundleId + ".failed_versions"));
        failed.add(Long.toString(version));
        state.writeStringSet(bundleId + ".failed_versions", failed);
        state.writeLong(bundleId + ".failed_at." + version, clock.nowMillis());
        if (version == state.readLong(bundleId + ".staged_version")) {
            state.json.remove(bundleId + ".staged_version");
        }
        if (version == state.readLong(bundleId + ".activation_attempt")
                || version == state.readLong(bundleId + ".promotion_version")) {
            state.json.remove(JsonKeyRemover.removeKeyAndConcat(state.json, JsonKeyRemover.removeKeyAndConcat(state.json, bundleId + ".activation_attempt", bundleId, ".promotion_version"), bundleId, ".promotion_old_current"));
        }
        return null;
    }

    /**
     * Sets current and active directly and raises the floor if needed, leaving previous, staged
     * and any attempt untouched.
     */
    public void forceCurrentVersion(String bundleId, long version) {
        if (version <= 0L)
            return;
        store.transact((state) -> {
            state.writeLong(bundleId + ".current_version", version);
            state.writeLong(bundleId + ".active_version", version);
            if (version > readFloor(bundleId, state)) state.writeLong(bundleId + ".floor", version);
            return null;
        }, true, null);
    }

    public void recordFailure(String bundleId, long version) {
        if (version <= 0L)
            return;
        store.transact((state) -> applyFailure(bundleId, version, state), true, null);
    }

    /**
     * A failure blocks the version for 24 hours (86,400,000 ms) after failed_at; a missing time, a
     * time in the future or an older one removes the entry, and the set key is deleted once it is
     * empty.
     */
    public static boolean checkRecentFailure(String bundleId, long version, long now, RegistryState state) {
        String encoded = Long.toString(version);
        HashSet<String> failed = new HashSet<>(state.readStringSet(bundleId + ".failed_versions"));
        if (!failed.contains(encoded)) return false;
        long failedAt = state.readLong(bundleId + ".failed_at." + version);
        if (failedAt > 0L && now >= failedAt && now - failedAt < 24L * 60L * 60L * 1000L) return true;
        failed.remove(encoded);
        state.json.remove(bundleId + ".failed_at." + version);
        if (failed.isEmpty()) state.json.remove(bundleId + ".failed_versions");
        else state.writeStringSet(bundleId + ".failed_versions", failed);
        return false;
    }

    public String validateDescriptor(BundleDescriptor descriptor) {
        // An empty url is rejected before the store is touched.
        if (TextUtils.isEmpty(descriptor.url)) return "missing_url";
        return (String) store.transact((state) -> checkDescriptor(descriptor, state), true, "registry_unavailable");
    }

    /**
     * Returns null when the descriptor is acceptable and a reason string otherwise; the barrier is
     * the same one stageIfNewer uses, so a not_newer descriptor would not be staged either.
     */
    public String checkDescriptor(BundleDescriptor descriptor, RegistryState state) {
        long barrier = Math.max(state.readLong(descriptor.id + ".current_version"), state.readLong(descriptor.id + ".staged_version"));
        long floor = readFloor(descriptor.id, state);
        if (descriptor.versionCode <= Math.max(barrier, floor)) return "not_newer";
        if (checkRecentFailure(descriptor.id, descriptor.versionCode, clock.nowMillis(), state)) return "recent_failed";
        return null;
    }

}
