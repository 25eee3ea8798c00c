/*
 * Decides which bundles the Dirichlet runtime loads from its embedded baseline and which it
 * defers, using the remote runtime config and whether a cached core bundle exists on disk.
 * loadBundles parses RemoteConfig.runtimeConfigJson into a BundleRequest and derives the blocked
 * set (enabledBundleIds) and the deferred set (preloadBundleIds). It clears downloaded slots
 * through startBundles, initializes DirichletRuntime, and records in loaded whether core came up.
 * refreshBundles records a core delivery success, then repeats the parsing under lock, and pushes
 * sets to the runtime only once loaded is true. The availability cache and the fallback-start flag
 * are per-instance state guarded by synchronized(this).
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;

import com.tapsdk.tapad.internal.AppContextHolder;
import com.tapsdk.tapad.internal.config.RemoteConfig;
import com.tapsdk.tapad.internal.runtime.bundle.BundleDescriptor;
import com.tapsdk.tapad.internal.runtime.bundle.BundleFileSlots;
import com.tapsdk.tapad.internal.runtime.bundle.BundlePreloader;
import com.tapsdk.tapad.internal.runtime.bundle.BundleVersionRegistry;
import com.tapsdk.tapad.internal.runtime.bundle.IdValidator;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BundleRuntimeManager {

    /**
     * Created lazily by getInstance; volatile so that the double-checked locking there publishes a
     * fully built object.
     */
    public static volatile BundleRuntimeManager instance;

    // Serializes refresh calls.
    public final Object lock = new Object();

    // Receives the configured bundle descriptors when bundles are present.
    public final BundleLoadListener embeddedInstaller;

    // Whether the runtime reported the core bundle as loaded.
    public volatile boolean loaded;

    // Cached result of the availability check.
    public boolean embeddedChecked;

    /**
     * Meaningful only once embeddedChecked is true; both are read and written inside
     * synchronized(this) in loadBundles.
     */
    public boolean embeddedAvailable;

    // Set once the fallback start has begun; cleared again if it fails.
    public boolean installing;

    /**
     * Passed to the runtime as its blocked set. It starts as just core and is replaced, never
     * mutated, by the resolved ids on each loadBundles or refreshBundles.
     */
    public volatile Set enabledBundleIds = Collections.singleton("core");

    /**
     * Passed to the runtime as its deferred set. It is either empty or just core, and only
     * loadBundles recomputes it; refreshBundles reuses the last value.
     */
    public volatile Set preloadBundleIds = Collections.emptySet();

    /**
     * The constructors always set this to hasCachedCoreBundle, and loadBundles calls it at most
     * once per instance.
     */
    public final ContextPredicate availabilityChecker;

    /**
     * The default listener sends ready bundle descriptors to the shared BundlePreloader through
     * dispatchBundleLoad.
     */
    public BundleRuntimeManager() {
        this(BundleRuntimeManager::dispatchBundleLoad);
    }

    /**
     * The listener is called only when a request is persistent and its names list is not empty,
     * from refreshBundles in strict mode or from startBundlesWithFallback.
     */
    public BundleRuntimeManager(BundleLoadListener embeddedInstaller) {
        this.embeddedInstaller = embeddedInstaller;
        this.availabilityChecker = BundleRuntimeManager::hasCachedCoreBundle;
    }

    /**
     * A null context falls back to AppContextHolder.appContext, and null is returned only when both
     * are null. The application context is preferred, with the given context used when
     * getApplicationContext() returns null.
     */
    public static Context resolveAppContext(Context context) {
        Context current = context != null ? context : AppContextHolder.appContext;
        if (current == null) {
            return null;
        }
        Context application = current.getApplicationContext();
        return application != null ? application : current;
    }

    /**
     * Prefers the current slot and otherwise the previous one, and leaves the final answer to
     * BundleVersionRegistry.isCoreStable. It returns isCoreStable(true) at once when the current
     * version is positive and current.drch is a file. Otherwise hasBundle is true only when the
     * previous version is positive and previous.drch exists. Example: current version 0, previous
     * version 3 and previous.drch present gives isCoreStable(true).
     */
    public static boolean hasCachedCoreBundle(Context context) {
        Context application = context.getApplicationContext();
        BundleVersionRegistry registry = new BundleVersionRegistry(application != null ? application : context);
        if (!IdValidator.isValidId("core")) {
            throw new IllegalArgumentException("invalid bundle slot id");
        }
        File filesDir = context.getApplicationContext().getFilesDir();
        // Each path is canonicalized and then compared by its parent, so an id or link that
        // resolves outside filesDir/dirichlet/bundles throws instead of being read.
        File bundlesDir = BundleFileSlots.canonicalize(new File(filesDir, "dirichlet/bundles"));
        File slotDir = BundleFileSlots.canonicalize(new File(bundlesDir, "core"));
        File slotFile = BundleFileSlots.canonicalize(new File(bundlesDir, "core.drch"));
        if (!bundlesDir.equals(slotDir.getParentFile()) || !bundlesDir.equals(slotFile.getParentFile())) {
            throw new IllegalArgumentException("bundle slot escaped private bundle directory");
        }
        boolean hasBundle;
        if (registry.getCurrentVersion("core") > 0L) {
            File current = BundleFileSlots.canonicalize(new File(slotDir, "current.drch"));
            // The same containment rule applies one level down: current.drch must sit directly
            // inside the core slot directory.
            if (!slotDir.equals(current.getParentFile())) {
                throw new IllegalStateException("bundle slot escaped slot root");
            }
            // A positive current version whose file is missing falls through to the previous slot
            // rather than failing.
            if (current.isFile()) {
                return registry.isCoreStable(true);
            }
        }
        if (registry.getPreviousVersion("core") > 0L) {
            File previous = BundleFileSlots.canonicalize(new File(slotDir, "previous.drch"));
            if (!slotDir.equals(previous.getParentFile())) {
                throw new IllegalStateException("bundle slot escaped slot root");
            }
            hasBundle = previous.isFile();
        } else {
            hasBundle = false;
        }
        return registry.isCoreStable(hasBundle);
    }

    /**
     * Returns true only when the runtime reports core among its loaded bundles. Example: with
     * request.enabled true, request.strict false and keys {"ads"}, resolvedIds is {"ads", "core"}.
     * preloadBundleIds is then empty because core is already blocked, and both slots are cleared
     * before the runtime is initialized.
     */
    public final boolean loadBundles(Context context) {
        Context appContext = resolveAppContext(context);
        // A null context skips this step. The method can still return true on the fast path, and
        // otherwise returns false below.
        if (appContext != null) {
            RemoteConfig.instance.init(appContext);
        }
        DirichletRuntime runtime = DirichletRuntime.getInstance();

        // Already loaded: only push the current bundle sets to the runtime.
        if (loaded && runtime.initialized && runtime.nativeHandle != 0 && runtime.loadedBundles.contains("core")) {
            runtime.setBlockedBundles(enabledBundleIds);
            runtime.setDeferredBundles(preloadBundleIds);
            return true;
        }

        Context effectiveContext = resolveAppContext(context);
        if (effectiveContext == null) {
            return false;
        }

        RemoteConfig remoteConfig = RemoteConfig.instance;
        JSONObject config;
        try {
            // A config string that fails to parse becomes an empty object, which takes the branch
            // for a missing enabled key.
            config = new JSONObject(remoteConfig.runtimeConfigJson);
        } catch (Throwable e) {
            config = new JSONObject();
        }
        BundleRequest request;
        // Without an enabled key the request is built only from false flags and empty collections,
        // so resolvedIds ends up empty and nothing is started.
        if (!config.has("enabled")) {
            request = new BundleRequest(false, false, Collections.EMPTY_LIST, Collections.EMPTY_SET, false);
        } else {
            JSONArray bundles = config.optJSONArray("bundles");
            List names = BundleDescriptor.parseList(bundles == null ? "[]" : bundles.toString());
            LinkedHashSet forcedIds = new LinkedHashSet<>();
            JSONArray forced = config.optJSONArray("force_embedded_bundle_ids");
            if (forced != null) {
                for (int i = 0; i < forced.length(); i++) {
                    // Entries are trimmed, and any entry that fails IdValidator is dropped. The
                    // LinkedHashSet removes duplicates and keeps array order.
                    String id = forced.optString(i, "").trim();
                    if (IdValidator.isValidId(id)) {
                        forcedIds.add(id);
                    }
                }
            }
            request = new BundleRequest(true, config.optBoolean("enabled", false), names,
                    forcedIds.isEmpty() ? Collections.EMPTY_SET : Collections.unmodifiableSet(forcedIds),
                    config.optBoolean("bundles_present", false));
        }
        Set bundleIds = new LinkedHashSet();
        bundleIds.addAll(request.keys);
        // In the non-strict enabled mode core is always blocked, even when keys does not list it.
        if (request.enabled && !request.strict) {
            bundleIds.add("core");
        }
        Set resolvedIds = bundleIds.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(bundleIds);
        enabledBundleIds = resolvedIds;

        // The availability check runs only once per instance.
        boolean available;
        // The check reads the file system and the version registry. Its outcome, or false if it
        // throws, is cached for the life of this instance, so a cached bundle that appears later
        // is not seen until a new instance exists.
        synchronized (this) {
            if (embeddedChecked) {
                available = embeddedAvailable;
            } else {
                try {
                    embeddedAvailable = availabilityChecker.isEligible(effectiveContext);
                } catch (Throwable e) {
                    embeddedAvailable = false;
                }
                embeddedChecked = true;
                available = embeddedAvailable;
            }
        }
        // Core is deferred only when a cached copy is available and core is not already blocked.
        // For example, an empty resolvedIds with available true gives {"core"}.
        preloadBundleIds = available && !resolvedIds.contains("core")
                ? Collections.singleton("core")
                : Collections.emptySet();

        // Non-strict mode clears the slots before the runtime is initialized; strict mode does it
        // afterwards, through startBundlesWithFallback.
        if (request.enabled && !request.strict) {
            startBundles(effectiveContext, resolvedIds);
        }

        boolean result;
        try {
            runtime.setBlockedBundles(resolvedIds);
            runtime.setDeferredBundles(preloadBundleIds);

            runtime.initializeWithBundles(effectiveContext);

            // Recomputed from the runtime's own state. An initialization that returns without
            // succeeding sets this to false, so the next call takes the full path again.
            loaded = runtime.initialized
                    && runtime.nativeHandle != 0
                    && runtime.loadedBundles.contains("core");
            result = loaded;
        } catch (Throwable ignored) {
            // Strict mode runs the fallback start whether initialization throws or not; when it
            // throws, the method still returns false.
            if (request.enabled && request.strict) {
                startBundlesWithFallback(effectiveContext, request, resolvedIds);
            }
            return false;
        }
        if (request.enabled && request.strict) {
            startBundlesWithFallback(effectiveContext, request, resolvedIds);
        }
        return result;
    }

    /**
     * Serialized on lock rather than on this, and uses the same config parsing as loadBundles.
     * preloadBundleIds is not recomputed here, and every exception after the context check is
     * swallowed.
     */
    public final void refreshBundles(Context context) {
        synchronized (lock) {
            Context current = resolveAppContext(context);
            if (current != null) {
                Context application = current.getApplicationContext();
                new BundleVersionRegistry(application != null ? application : current).recordCoreDeliverySuccess();
            }
            Context appContext = resolveAppContext(context);
            RemoteConfig remoteConfig = RemoteConfig.instance;
            JSONObject config;
            try {
                config = new JSONObject(remoteConfig.runtimeConfigJson);
            } catch (Throwable e) {
                config = new JSONObject();
            }
            BundleRequest request;
            if (!config.has("enabled")) {
                request = new BundleRequest(false, false, Collections.EMPTY_LIST, Collections.EMPTY_SET, false);
            } else {
                JSONArray bundles = config.optJSONArray("bundles");
                List names = BundleDescriptor.parseList(bundles == null ? "[]" : bundles.toString());
                LinkedHashSet forcedIds = new LinkedHashSet<>();
                JSONArray forced = config.optJSONArray("force_embedded_bundle_ids");
                if (forced != null) {
                    for (int i = 0; i < forced.length(); i++) {
                        String id = forced.optString(i, "").trim();
                        if (IdValidator.isValidId(id)) {
                            forcedIds.add(id);
                        }
                    }
                }
                request = new BundleRequest(true, config.optBoolean("enabled", false), names,
                        forcedIds.isEmpty() ? Collections.EMPTY_SET : Collections.unmodifiableSet(forcedIds),
                        config.optBoolean("bundles_present", false));
            }
            Set bundleIds = new LinkedHashSet();
            bundleIds.addAll(request.keys);
            if (request.enabled && !request.strict) {
                bundleIds.add("core");
            }
            Set resolvedIds = bundleIds.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(bundleIds);
            enabledBundleIds = resolvedIds;
            // enabledBundleIds has already been replaced even without a context; only the runtime
            // push and the slot clearing are skipped.
            if (appContext == null) {
                return;
            }
            try {
                // Only push to the runtime once it has been loaded.
                if (loaded) {
                    DirichletRuntime.getInstance().setBlockedBundles(resolvedIds);
                    DirichletRuntime.getInstance().setDeferredBundles(preloadBundleIds);
                }
                // Both modes clear the slots of every resolved id. Only strict mode then hands the
                // descriptors to embeddedInstaller, and only when request.persistent is set and
                // names is not empty.
                if (request.enabled) {
                    if (request.strict) {
                        startBundles(appContext, resolvedIds);
                        if (request.persistent && !request.names.isEmpty()) {
                            embeddedInstaller.onBundlesReady(appContext, request.names, resolvedIds);
                        }
                    } else {
                        startBundles(appContext, resolvedIds);
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * The installing flag lets only one start run per instance. It stays set after success, so
     * later calls return at once, and any failure resets it so a later loadBundles can retry.
     */
    public final void startBundlesWithFallback(Context context, BundleRequest request, Set bundleIds) {
        synchronized (this) {
            if (installing) {
                return;
            }
            installing = true;
        }
        try {
            startBundles(context, bundleIds);
            if (request.persistent && !request.names.isEmpty()) {
                embeddedInstaller.onBundlesReady(context, request.names, bundleIds);
            }
        } catch (Throwable ignored) {
            synchronized (this) {
                installing = false;
            }
        }
    }

    /**
     * A null or empty set does nothing. Otherwise each id gets its own BundleLoader, in set
     * iteration order, which clears the id's downloaded slots: these are the ids the runtime
     * loads from the embedded baseline (its blocked set).
     */
    public static void startBundles(Context context, Set bundleIds) {
        if (bundleIds == null || bundleIds.isEmpty()) {
            return;
        }
        Iterator iterator = bundleIds.iterator();
        while (iterator.hasNext()) {
            String id = (String) iterator.next();
            new BundleLoader(context, id).clearBundle();
        }
    }

    /**
     * Creates the shared BundlePreloader lazily with double-checked locking on
     * BundlePreloader.class. Preload results go to the runtime's prepareBundleForSpec.
     */
    public static void dispatchBundleLoad(Context context, List descriptors, Set bundleIds) {
        BundlePreloader preloader = BundlePreloader.instance;
        if (preloader == null) {
            synchronized (BundlePreloader.class) {
                preloader = BundlePreloader.instance;
                if (preloader == null) {
                    preloader = BundlePreloader.instance = new BundlePreloader(context.getApplicationContext());
                }

            }
        }
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        preloader.preload(descriptors, bundleIds, runtime::prepareBundleForSpec);
    }

    /**
     * A lazy singleton with double-checked locking on the class monitor; all callers share its
     * cached availability result.
     */
    public static BundleRuntimeManager getInstance() {
        if (instance == null) {
            synchronized (BundleRuntimeManager.class) {
                if (instance == null) {
                    instance = new BundleRuntimeManager();
                }
            }
        }
        return instance;
    }
}
