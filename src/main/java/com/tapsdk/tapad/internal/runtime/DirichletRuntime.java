/*
 * Process-wide singleton that owns a native runtime handle and drives it from Java. initRuntime
 * creates the handle, deletes an old cache directory, starts the asset runtime, registers the host
 * API and sets up the security host; when asked, it also installs the default bundles and then the
 * style bundle. Modules load on one lazily started HandlerThread, are cached by name, and their
 * results are posted to the main thread. Work given to runWhenInitialized waits in a list until
 * loadModuleFromBundle caches the core module, which then runs it. Instances, surfaces and
 * listeners sit in maps guarded by their own monitors, and events reach native code only while the
 * handle is non-zero.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.SparseArray;

import androidx.annotation.Nullable;

import com.tapsdk.tapad.MediaPreConversionHook;
import com.tapsdk.tapad.internal.observability.Observability;
import com.tapsdk.tapad.internal.runtime.bundle.BundleDescriptor;
import com.tapsdk.tapad.internal.runtime.image.ImageMemoryManager;
import com.tapsdk.tapad.internal.runtime.plugin.AdEventListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DirichletRuntime {
    /**
     * Bundles that initRuntime installs when loadBundles is true; the style bundle is loaded
     * separately, after core is present.
     */
    public static final List<String> DEFAULT_BUNDLES = Collections.singletonList("core");
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built runtime to
     * other threads.
     */
    public static volatile DirichletRuntime instance;
    /**
     * Asset read when initRuntime or initSecurityHost gets null or empty security bytes.
     */
    public static final String SECURITY_PACKAGE_ASSET = "dirichlet/security/ionia_dex_v1.dat";
    /**
     * Application context captured by the first initRuntime; null before that, which is why
     * tryHandleNavigation and initSecurityHost check it.
     */
    public Context appContext;

    /**
     * Optional hook used by tryHandleNavigation; null means navigation is never handled there.
     */
    @Nullable
    public volatile MediaPreConversionHook conversionHook;

    /**
     * Opaque handle returned by nativeInit; zero means not created or creation failed, and many
     * entry points return early while it is zero.
     */
    public long nativeHandle = 0;
    /**
     * Set only after every native setup step has run; if nativeInit returns zero it stays false,
     * so a later call retries the setup.
     */
    public volatile boolean initialized = false;
    /**
     * True once every default bundle has loaded; written in initRuntime, which the synchronized
     * entry points call.
     */
    public boolean allBundlesReady = false;
    /**
     * Result of nativeInitAssetRuntime; memory-pressure and asset-fact calls are skipped while it
     * is false.
     */
    public volatile boolean assetRuntimeReady = false;
    /**
     * Last result of native security init; it is overwritten by each retry, including a failed
     * one.
     */
    public volatile boolean securityReady = false;

    /**
     * Modules cached by name; getLoadedModule reads it under the cache object's own monitor.
     */
    public final ModuleCache moduleCache = new ModuleCache();
    /**
     * Successful loads and failures raised on the worker reach LoadListener through this
     * main-looper handler.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards creation and lookup of workerThread and workerHandler.
     */
    public final Object threadLock = new Object();
    /**
     * One BundleLoader per bundle name, created on first use and reused by later load attempts.
     */
    public final HashMap<String, BundleLoader> bundleLoaders = new HashMap<>();
    /**
     * Names of bundles whose native load succeeded, in insertion order; synchronized so
     * readBundleAsset and the loaders can check it without the instance monitor.
     */
    public final Set<String> loadedBundles = Collections.synchronizedSet(new LinkedHashSet<>());
    /**
     * Replaced as a whole by setBlockedBundles. A blocked name is passed to its loader, and a
     * blocked style bundle is also skipped by initRuntime.
     */
    public Set<String> blockedBundles = Collections.emptySet();
    /**
     * Replaced as a whole by setDeferredBundles; names in it are passed to their loader as
     * deferred.
     */
    public Set<String> deferredBundles = Collections.emptySet();

    // ========== Host Bridge Callbacks ==========
    // Per-instance listeners
    public final SparseArray<StringPairCallback> instanceListeners = new SparseArray<>();
    // Listeners keyed by name
    public final HashMap<String, StringPairCallback> namedListeners = new HashMap<>();
    // ============================================================

    public HostAPIImpl hostApi;
    /** Work waiting for the core module; guarded by itself. */
    public final List<Runnable> pendingUntilReady = new ArrayList<>();
    /**
     * Surface entries by id; attach and detach change an entry only under that entry's own lock.
     */
    public final ModuleRegistry surfaceRegistry = new ModuleRegistry();
    /**
     * Live instances by id; hasInstance and releaseInstance access it under its own monitor.
     */
    public final SparseArray<Object> activeInstances = new SparseArray<>();
    /**
     * Started lazily by postToWorker and started again if it has died; read and written under
     * threadLock.
     */
    @Nullable
    public HandlerThread workerThread;
    @Nullable
    public Handler workerHandler;

    /**
     * Private, so getInstance is the only way to obtain the runtime.
     */
    private DirichletRuntime() {
    }

    static {
        // Runs at class initialization, so the native library is loaded before any native method
        // here can be called.
        NativeLibraryLoader.load();
    }

    /**
     * The unsynchronized first read skips the class lock once the instance exists; the second read
     * under the lock stops two threads from each creating one.
     */
    public static DirichletRuntime getInstance() {
        if (instance == null) {
            synchronized (DirichletRuntime.class) {
                if (instance == null) {
                    instance = new DirichletRuntime();
                }
            }
        }
        return instance;
    }

    /**
     * Static native read that needs no handle and no initialized instance.
     */
    public static String getPublisherSettingsSnapshot() {
        return nativePublisherSettingsSnapshot();
    }

    // ==================== Navigation ====================

    public final boolean tryHandleNavigation(String src, @Nullable String deeplink) {
        // Both fields are read once into locals, so the null check and the call see the same
        // values even if another thread changes the fields.
        MediaPreConversionHook hook = conversionHook;
        Context ctx = appContext;
        if (hook == null || ctx == null) return false;

        // Example: src "banner" with a null deeplink gives {intermediate_page_required=1,
        // src=banner}; only a non-empty deeplink adds the link key.
        Map<String, Object> params = new HashMap<>();
        params.put("intermediate_page_required", 1);
        params.put("src", src);
        if (deeplink != null && !deeplink.isEmpty()) {
            params.put("link", deeplink);
        }

        return hook.handleNavigationIfEligible(ctx, params);
    }

    // ==================== Bundle Loading ====================

    public final BundleLoadAction createBundleLoadAction(String bundleName) {
        // The lambda fixes the bundle name and passes bytes, minimum and source through, with 1
        // for both autoWarmup and deferBuiltins; nativeHandle is read when the action runs, not
        // when it is built.
        return (bytes, requiredMinimum, source) -> nativeLoadBundle(nativeHandle, bundleName, bytes, requiredMinimum, source, 1, 1);
    }

    // ==================== Thread Utils ====================

    public final boolean isOnWorkerThread() {
        // Compares the calling thread's looper with the worker's looper; false when no worker
        // thread has been started.
        synchronized (threadLock) {
            return workerThread != null && Looper.myLooper() == workerThread.getLooper();
        }
    }

    /**
     * Returns null without calling native when there is no handle, the path is null, or the core
     * bundle is not loaded; assets are read only from core.
     */
    @Nullable
    public final byte[] readBundleAsset(String path) {
        if (nativeHandle == 0 || path == null) return null;
        if (!loadedBundles.contains("core")) return null;
        return nativeBundleReadAsset(nativeHandle, "core", path);
    }

    public final byte[] readAssetBytes(String assetPath) throws IOException {
        // Copies the stream through a 16 KiB buffer until read returns -1; try-with-resources
        // closes the stream even when a read throws.
        try (InputStream is = appContext.getAssets().open(assetPath)) {
            byte[] buf = new byte[16 * 1024];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int n;
            while ((n = is.read(buf)) != -1) bos.write(buf, 0, n);
            return bos.toByteArray();
        }
    }

    // ==================== Surface Management ====================

    public final boolean hasInstance(int instanceId) {
        // True only while an object is stored for the id; releaseInstance clears the entry.
        synchronized (activeInstances) {
            return activeInstances.get(instanceId) != null;
        }
    }

    /**
     * Static native write that checks neither initialization nor the handle.
     */
    public static boolean putPublisherSetting(String namespace, String value) {
        return nativePutPublisherSetting(namespace, value);
    }

    public final synchronized void initialize(Context context) {
        // No bundles and no supplied bytes, so the security package comes from the packaged asset.
        initRuntime(context, false, null);
    }

    public final synchronized void setDeferredBundles(Set<String> bundles) {
        // Null or empty input resets to the shared empty set.
        if (bundles == null || bundles.isEmpty()) {
            deferredBundles = Collections.emptySet();
            return;
        }
        // Copied into a LinkedHashSet to keep the caller's order and wrapped unmodifiable, so
        // later changes to the caller's set have no effect.
        deferredBundles = Collections.unmodifiableSet(new LinkedHashSet<>(bundles));
    }

    /**
     * Forwards a memory-pressure level to the image layer, the native asset runtime and the
     * runtime event stream.
     */
    public final void onMemoryPressure(int level) {
        ImageMemoryManager.onMemoryPressure(level);
        // Skipped when there is no handle or the asset runtime failed to start.
        if (nativeHandle != 0 && assetRuntimeReady) {
            nativeAssetMemoryPressure(nativeHandle);
        }
        // Event 14 carries the level as its only int; dispatchEvent drops it when the handle is
        // zero.
        dispatchEvent(14, new int[]{level}, null);
    }

    /**
     * Initializes the runtime and installs the built-in bundles.
     */
    public final synchronized void initializeWithBundles(Context context) {
        // Repeated calls skip native setup but retry bundle loading until allBundlesReady is true.
        initRuntime(context, true, null);
    }

    public final void releaseInstance(int instanceId) {
        // Each map is changed under its own lock, and then the host API drops the instance's
        // surfaces and ad registration.
        synchronized (activeInstances) {
            activeInstances.remove(instanceId);
        }
        synchronized (instanceListeners) {
            instanceListeners.remove(instanceId);
        }
        // No host cleanup happens before the first initRuntime has created the host API.
        if (hostApi != null) {
            hostApi.destroySurfacesForInstance(instanceId);
            hostApi.unregisterAdSurface(instanceId);
        }
    }

    public final synchronized boolean initWithSecurityPackage(Context context, @Nullable byte[] securityPackageBytes) {
        // Already initialized: only non-empty bytes trigger a new native security init; otherwise
        // the stored result is returned unchanged.
        if (initialized) {
            if (securityPackageBytes != null && securityPackageBytes.length > 0) {
                securityReady = nativeInitSecurityHost(nativeHandle, appContext, securityPackageBytes);
            }
            return securityReady;
        }
        // First call runs the full setup, which falls back to the packaged asset when the bytes
        // are null or empty.
        initRuntime(context, false, securityPackageBytes);
        // Needs both flags, so a zero nativeInit result, which leaves initialized false, also
        // returns false.
        return initialized && securityReady;
    }

    public final boolean postToWorker(Runnable task) {
        // Rejects null tasks and any call before initialization, so nothing is queued before
        // native setup.
        if (task == null || !initialized) return false;
        Handler handler;
        synchronized (threadLock) {
            // A thread that has quit is replaced, so posts do not go to a dead looper.
            if (workerThread == null || !workerThread.isAlive()) {
                workerThread = new HandlerThread("dirichlet-wasm-runtime");
                workerThread.start();
                workerHandler = new Handler(workerThread.getLooper());
            }
            // The handler is captured under the lock and used outside it, which keeps the lock
            // short.
            handler = workerHandler;
        }
        // runGuarded catches anything the task throws, so the worker thread survives; the result
        // is Handler.post's own result.
        return handler.post(() -> runGuarded(task));
    }

    public final void initRuntime(Context context, boolean loadBundles, @Nullable byte[] securityPackageBytes) {
        // Native setup runs once; later calls only do the optional bundle step.
        if (!initialized) {
            // The application context is stored so the singleton does not keep an Activity alive.
            appContext = context.getApplicationContext();
            hostApi = new HostAPIImpl(appContext, surfaceRegistry);
            // 65536 is passed as the shmSize argument.
            nativeHandle = nativeInit(65536);
            // On failure initialized stays false while appContext and hostApi are already set; the
            // next call repeats the setup.
            if (nativeHandle == 0) return;
            // Remove the legacy lottie cache directory and its parent directory.
            File legacyLottieDir = new File(appContext.getCacheDir(), "tapad_resources/lottie");
            // listFiles returns null when the directory is missing or unreadable, and then the
            // loop is skipped.
            File[] legacyFiles = legacyLottieDir.listFiles();
            if (legacyFiles != null) {
                for (File file : legacyFiles) {
                    // Only plain files are deleted, so File.delete on the directories below simply
                    // fails if anything else remains.
                    if (file.isFile()) file.delete();
                }
            }
            legacyLottieDir.delete();
            File legacyTapadResourcesDir = legacyLottieDir.getParentFile();
            if (legacyTapadResourcesDir != null) legacyTapadResourcesDir.delete();

            File assetRuntimeDir = new File(appContext.getCacheDir(), "dirichlet/assets-v1");
            // A failure is recorded in assetRuntimeReady and does not stop initialization.
            assetRuntimeReady = nativeInitAssetRuntime(nativeHandle, assetRuntimeDir.getAbsolutePath());
            nativeSetHostAPI(nativeHandle, hostApi);
            byte[] securityPackage = securityPackageBytes;
            // Caller bytes take priority; null or empty falls back to the packaged asset, and an
            // IOException leaves null.
            if (securityPackage == null || securityPackage.length == 0) {
                try {
                    securityPackage = readAssetBytes(SECURITY_PACKAGE_ASSET);
                } catch (IOException ignored) {
                    securityPackage = null;
                }
            }
            // Short-circuits so native security init runs only with non-empty bytes; if it fails,
            // securityReady is false but initialized still becomes true.
            securityReady = securityPackage != null && securityPackage.length > 0 &&
                    nativeInitSecurityHost(nativeHandle, appContext, securityPackage);
            initialized = true;
        }
        if (loadBundles) {
            // Skipped once every default bundle has loaded; after a partial success the next call
            // tries again, and bundles that already loaded return true at once.
            if (!allBundlesReady) {
                boolean allLoaded = true;
                for (String bundle : DEFAULT_BUNDLES) {
                    // &= evaluates the call each time, so every default bundle is attempted even
                    // after one fails.
                    allLoaded &= loadBundleWithFallback(bundle);
                }
                allBundlesReady = allLoaded;
                // Style loads only when core is present and style is not blocked, and its result
                // does not change allBundlesReady.
                if (loadedBundles.contains("core") && !blockedBundles.contains("style")) loadStyleBundle();
            }
        }
    }

    private boolean loadBundleWithFallback(String bundleName) {
        if (nativeHandle == 0) return false;
        // An already loaded name returns true without touching its loader.
        if (loadedBundles.contains(bundleName)) return true;
        BundleLoader loader = bundleLoaders.get(bundleName);
        if (loader == null) {
            loader = new BundleLoader(appContext, bundleName);
            bundleLoaders.put(bundleName, loader);
        }
        boolean blocked = blockedBundles.contains(bundleName);
        boolean deferred = deferredBundles.contains(bundleName);
        // The loader decides how the blocked and deferred flags affect the attempt; this method
        // only records success.
        boolean ok = loader.loadWithFallback(createBundleLoadAction(bundleName), blocked, deferred);
        if (ok) loadedBundles.add(bundleName);
        return ok;
    }

    public final void loadModuleFromBytes(String moduleName, LoadListener listener, byte[] bytes, String source) {
        // These precondition failures reach the listener synchronously on the caller's thread,
        // unlike later results, which arrive on the main thread.
        if (!initialized) {
            listener.onFailed(new IllegalStateException("Runtime not initialized"));
            return;
        }
        if (bytes == null || bytes.length == 0 || moduleName == null || moduleName.length() == 0) {
            listener.onFailed(new IllegalArgumentException("bytes/moduleName is empty"));
            return;
        }
        // A cache hit is also delivered through the main handler, so onLoaded always arrives
        // asynchronously on this path.
        WasmModule cached = getLoadedModule(moduleName);
        if (cached != null) {
            mainHandler.post(() -> listener.onLoaded(cached));
            return;
        }
        // A null source becomes "memory" and is used only in failure messages.
        String moduleSource = source == null ? "memory" : source;
        // postToWorker returns false when the post fails, and that becomes an immediate failure.
        if (!postToWorker(() -> loadSecurityModule(moduleName, listener, bytes, moduleSource))) {
            listener.onFailed(new IllegalStateException("Runtime queue unavailable"));
        }
    }

    public final WasmModule getLoadedModule(String name) {
        synchronized (moduleCache) {
            // Null when no module has been cached under this name.
            return moduleCache.modules.get(name);
        }
    }

    public final void detachSurface(int surfaceId, VoidCallback surface) {
        // Detach the surface from the surface registry
        ModuleEntry surfaceModule = surfaceRegistry.get(surfaceId);
        if (surfaceModule != null) {
            synchronized (surfaceModule.lock) {
                // Clears the slot only if it still holds this same surface, so detaching a stale
                // surface does not drop a newer one.
                if (surfaceModule.surface == surface) {
                    surfaceModule.surface = null;
                }
            }
        }
        // Overlays and videos are released for this surface even when the registry has no entry
        // for the id.
        if (hostApi != null) {
            hostApi.releaseOverlaysForSurface(surfaceId, surface);
            hostApi.releaseVideosForSurface(surfaceId, surface);
        }
    }

    public final void removePlatformEffectsListener(StringPairCallback listener) {
        synchronized (namedListeners) {
            // Identity check: the listener is removed only if it is the one currently registered,
            // so a replaced listener cannot remove its successor.
            if (namedListeners.get(ADN_PLATFORM_EFFECTS) == listener) {
                namedListeners.remove(ADN_PLATFORM_EFFECTS);
            }
        }
    }

    public final StringPairCallback getInstanceListener(int instanceId) {
        synchronized (instanceListeners) {
            return instanceListeners.get(instanceId);
        }
    }

    public final synchronized boolean initSecurityHost(@Nullable byte[] securityPackageBytes) {
        // Needs a completed initRuntime with a live handle and a stored context.
        if (!initialized || nativeHandle == 0 || appContext == null) {
            return false;
        }
        byte[] securityPackage = securityPackageBytes;
        if (securityPackage == null || securityPackage.length == 0) {
            try {
                securityPackage = readAssetBytes(SECURITY_PACKAGE_ASSET);
            } catch (IOException ignored) {
                // A missing asset returns false and leaves securityReady unchanged.
                return false;
            }
        }
        // Overwrites securityReady, so a failed retry turns off a host that was ready before.
        securityReady = nativeInitSecurityHost(nativeHandle, appContext, securityPackage);
        return securityReady;
    }

    public final void submitAssetFact(@Nullable byte[] factCBOR) {
        // The fact is dropped without notice when there is no handle, the asset runtime is not
        // ready, or the input is null.
        if (nativeHandle == 0 || !assetRuntimeReady || factCBOR == null) {
            return;
        }
        nativeSubmitAssetFact(nativeHandle, factCBOR);
    }

    public final int prepareBundleForSpec(@Nullable BundleDescriptor bundle) {
        // Only the style id is handled; null or any other id returns 3, the same code
        // loadStyleBundle uses for failure.
        if (bundle == null || !"style".equals(bundle.id)) {
            return 3;
        }
        return loadStyleBundle();
    }

    /**
     * Returns 1 when the style bundle is loaded, 2 when it is not available yet or a candidate is
     * still waiting, and 3 when loading failed.
     */
    public final int loadStyleBundle() {
        // Locks the same monitor as the synchronized methods, so it does not interleave with
        // initialization or the bundle-set setters.
        synchronized (this) {
            if (!initialized || nativeHandle == 0) return 2;
            final String bundleName = "style";
            BundleLoader loader = bundleLoaders.get(bundleName);
            if (loader == null) {
                loader = new BundleLoader(appContext, bundleName);
                bundleLoaders.put(bundleName, loader);
            }
            // Once style is loaded no load is attempted: a leftover candidate file reports 2,
            // otherwise 1.
            if (loadedBundles.contains(bundleName)) {
                return loader.fileSlots.slotFile("candidate.drch").isFile() ? 2 : 1;
            }
            boolean ok;
            // A candidate file takes precedence over the current file.
            if (loader.fileSlots.slotFile("candidate.drch").isFile()) {
                ok = loader.loadCandidate(createBundleLoadAction(bundleName));
            } else {
                // With neither file present, the result is "not available yet" rather than
                // failure.
                if (!loader.fileSlots.slotFile("current.drch").isFile()) return 2;
                ok = loader.loadCurrentLocked(createBundleLoadAction(bundleName));
            }
            // A failed load of either file returns 3 and leaves style out of loadedBundles.
            if (!ok) return 3;
            loadedBundles.add(bundleName);
            return 1;
        }
    }

    public final synchronized void setBlockedBundles(Set<String> bundles) {
        // Null or empty input unblocks everything.
        if (bundles == null || bundles.isEmpty()) {
            blockedBundles = Collections.emptySet();
            return;
        }
        // Stored as an unmodifiable copy in the caller's order, so later changes to the caller's
        // set have no effect.
        blockedBundles = Collections.unmodifiableSet(new LinkedHashSet<>(bundles));
    }

    public final void runGuarded(Runnable task) {
        try {
            // Runs on the calling thread; any Throwable, errors included, is caught and logged
            // with fixed source and type fields.
            task.run();
        } catch (Throwable t) {
            // The logging call is also guarded, so runGuarded never throws, whatever the task or
            // the logger does.
            try {
                HashMap<String, Object> fields = new HashMap<>();
                fields.put("error_source", "wasm_runtime_queue");
                fields.put("error_type", "java_throwable");
                Observability.logError("wasm_runtime_queue_task_failed", t, fields);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Runs the task on the worker once the core module is loaded, at once if it already is: the
     * work queued here (publisher settings) is for the core and can reach it no earlier.
     */
    public final void runWhenInitialized(Runnable task) {
        // The check and the add hold the same lock that loadModuleFromBundle takes to drain this
        // list after caching core.
        synchronized (pendingUntilReady) {
            if (getLoadedModule("core") == null) {
                pendingUntilReady.add(task);
                return;
            }
        }
        // If the worker cannot take the task, it runs inline on the caller's thread instead of
        // being dropped.
        if (!postToWorker(task)) runGuarded(task);
    }

    public final void loadCoreModule(LoadListener listener) {
        if (!initialized) {
            listener.onFailed(new IllegalStateException("Runtime not initialized"));
            return;
        }
        // The core module needs the core bundle, which initRuntime installs when loadBundles is
        // true.
        if (!loadedBundles.contains("core")) {
            listener.onFailed(new IllegalStateException("Bundle not installed: core"));
            return;
        }
        WasmModule cached = getLoadedModule("core");
        if (cached != null) {
            mainHandler.post(() -> listener.onLoaded(cached));
            return;
        }
        // Loads core/module.wasm from the core bundle and caches it under the name core.
        if (!postToWorker(() -> loadModuleFromBundle("core", listener, "core", "core/module.wasm"))) {
            listener.onFailed(new IllegalStateException("Runtime queue unavailable"));
        }
    }

    public final void loadModuleFromBundle(String moduleName, LoadListener listener, String bundleName, String modulePath) {
        try {
            // Checked again on the worker, because another queued load may have cached the module
            // after the caller checked.
            WasmModule cached = getLoadedModule(moduleName);
            if (cached != null) {
                if (listener != null) mainHandler.post(() -> listener.onLoaded(cached));
                return;
            }
            // The core module gets surface type 3 and every other module gets 0.
            int surfaceType = "core".equals(moduleName) ? 3 : 0;
            long moduleId = nativeLoadModuleFromBundle(nativeHandle, bundleName, modulePath, moduleName, surfaceType, 1);
            // A zero id from native means the load failed; nothing is cached.
            if (moduleId == 0) {
                if (listener != null) {
                    mainHandler.post(() -> listener.onFailed(new RuntimeException("nativeLoadModuleFromBundle failed: " + bundleName + ":" + modulePath)));
                }
                return;
            }
            WasmModule module = new WasmModule(moduleId);
            moduleCache.put(moduleName, module);
            if ("core".equals(moduleName)) {
                List<Runnable> pending;
                synchronized (pendingUntilReady) {
                    // Copied and cleared under the lock but run outside it, so other threads do
                    // not wait on the lock, and tasks added later see core already cached.
                    pending = new ArrayList<>(pendingUntilReady);
                    pendingUntilReady.clear();
                }
                // Pending tasks run on this thread before the listener is told, each one guarded
                // so a failure does not stop the rest.
                for (Runnable task : pending) runGuarded(task);
            }
            if (listener != null) mainHandler.post(() -> listener.onLoaded(module));
        } catch (Throwable t) {
            // Any Throwable, for example from native code, becomes onFailed with the cause
            // attached.
            if (listener != null) {
                mainHandler.post(() -> listener.onFailed(new RuntimeException("nativeLoadModuleFromBundle failed: " + bundleName + ":" + modulePath, t)));
            }
        }
    }

    public final void loadSecurityModule(String moduleName, LoadListener listener, byte[] bytes, String source) {
        try {
            WasmModule cached = getLoadedModule(moduleName);
            if (cached != null) {
                if (listener != null) mainHandler.post(() -> listener.onLoaded(cached));
                return;
            }
            // The bytes go to native with the module name as the key; a zero id means they were
            // rejected and nothing is cached.
            long moduleId = nativeLoadSecurityModule(nativeHandle, bytes, moduleName);
            if (moduleId == 0) {
                if (listener != null) {
                    mainHandler.post(() -> listener.onFailed(new RuntimeException("nativeLoadSecurityModule failed: " + source)));
                }
                return;
            }
            WasmModule module = new WasmModule(moduleId);
            moduleCache.put(moduleName, module);
            if (listener != null) mainHandler.post(() -> listener.onLoaded(module));
        } catch (Throwable t) {
            if (listener != null) {
                mainHandler.post(() -> listener.onFailed(new RuntimeException("nativeLoadSecurityModule failed: " + source, t)));
            }
        }
    }

    @Nullable
    public static SecurityModulePackage extractSecurityPackage(byte[] outerBytes, long expectedVersion) {
        // Empty input returns null without calling native; a null array throws here, before the
        // try.
        if (outerBytes.length == 0) return null;
        try {
            byte[] packageBytes = nativeExtractIoniaSecurityPackage(outerBytes, expectedVersion);
            // The header is 20 bytes: a 4-byte tag, then little-endian fields at offsets 4, 8, 12
            // and 16.
            if (packageBytes == null || packageBytes.length < 20 ||
                    packageBytes[0] != 'I' || packageBytes[1] != 'S' || packageBytes[2] != 'B' || packageBytes[3] != '1') {
                return null;
            }
            // The version is built from two 32-bit halves, low at 4 and high at 8. Example: bytes
            // 02 00 00 00 01 00 00 00 give 4294967298, and a high half with its top bit set makes
            // it negative.
            long version = readUInt32LittleEndian(4, packageBytes) | (readUInt32LittleEndian(8, packageBytes) << 32);
            long codeLength = readUInt32LittleEndian(12, packageBytes);
            long dexLength = readUInt32LittleEndian(16, packageBytes);
            // Rejects zero or negative values, sizes beyond int range, and a total that differs
            // from the array length. Example: code 100 and dex 50 need exactly 170 bytes.
            if (version <= 0 || codeLength <= 0 || dexLength <= 0 ||
                    20L + codeLength + dexLength != packageBytes.length ||
                    codeLength > Integer.MAX_VALUE || dexLength > Integer.MAX_VALUE) {
                return null;
            }
            // Code starts right after the header and dex right after the code, at offsets 20 and
            // 120 in the example above.
            byte[] wasmCode = new byte[(int) codeLength];
            byte[] dexBytes = new byte[(int) dexLength];
            System.arraycopy(packageBytes, 20, wasmCode, 0, wasmCode.length);
            System.arraycopy(packageBytes, 20 + wasmCode.length, dexBytes, 0, dexBytes.length);
            return new SecurityModulePackage(version, wasmCode, dexBytes);
        } catch (Throwable ignored) {
        }
        // Reached after any exception from native code or parsing, which is swallowed.
        return null;
    }

    public static long readUInt32LittleEndian(int offset, byte[] bytes) {
        // Each byte is masked with 0xFF to stop sign extension, so the result is always 0 to
        // 4294967295. Example: FF 00 00 80 reads as 2147483903. The caller must ensure offset + 3
        // is in range.
        return ((long) bytes[offset] & 0xFFL) |
                ((long) bytes[offset + 1] & 0xFFL) << 8 |
                ((long) bytes[offset + 2] & 0xFFL) << 16 |
                ((long) bytes[offset + 3] & 0xFFL) << 24;
    }

    public final boolean attachSurface(int surfaceId, VoidCallback surface) {
        // Uses the registry's attachable lookup; an entry it does not return, or a null surface,
        // gives false.
        ModuleEntry surfaceModule = surfaceRegistry.getAttachable(surfaceId);
        if (surfaceModule == null || surface == null) return false;
        synchronized (surfaceModule.lock) {
            // A destroyed entry keeps its surface released.
            if (surfaceModule.destroyed) return true;
            surfaceModule.surface = surface;
        }
        return true;
    }

    public final void releaseSurface(int surfaceId) {
        ModuleEntry surfaceModule = surfaceRegistry.get(surfaceId);
        // The surface is captured before removal so host cleanup can match overlays and videos to
        // it.
        VoidCallback surface = surfaceModule != null ? surfaceModule.getSurface() : null;
        // An id that is not removed, such as one already gone, skips host cleanup.
        if (surfaceRegistry.remove(surfaceId, false) == null) return;
        if (hostApi != null) {
            hostApi.releaseOverlaysForSurface(surfaceId, surface);
            hostApi.releaseVideosForSurface(surfaceId, surface);
        }
    }

    // ==================== Ad Management ====================

    public final void registerAdSurface(int instanceId, WasmModule module,
                                        AdEventListener clickListener, AdEventListener closeListener) {
        // Does nothing before the host API exists; the fifth argument is always null from here.
        if (hostApi != null) {
            hostApi.registerAdSurface(instanceId, module, clickListener, closeListener, null);
        }
    }

    // ==================== Platform Effects ====================

    private static final String ADN_PLATFORM_EFFECTS = "onAdnPlatformEffects";

    /**
     * Register an instance's listener.
     */
    public final void setInstanceListener(int instanceId, StringPairCallback listener) {
        // Replaces any listener already set for this id; releaseInstance removes it.
        synchronized (instanceListeners) {
            instanceListeners.put(instanceId, listener);
        }
    }

    /** Register the global platform-effects listener. */
    public final void setPlatformEffectsListener(StringPairCallback listener) {
        // Null is ignored, so the listener is removed only through removePlatformEffectsListener.
        if (listener == null) return;
        synchronized (namedListeners) {
            namedListeners.put(ADN_PLATFORM_EFFECTS, listener);
        }
    }

    /** Get the registered listener for a name. */
    public final StringPairCallback getNamedListener(String name) {
        synchronized (namedListeners) {
            return namedListeners.get(name);
        }
    }

    // ==================== Event Dispatch ====================

    public final void dispatchEvent(int code, int[] ints, @Nullable String extra) {
        // Events are dropped without error while there is no native handle.
        if (nativeHandle == 0) return;
        nativeDispatchEvent(nativeHandle, code, ints, extra);
    }

    public final boolean dispatchSurfaceEvent(int instanceId, int surfaceId, String json) {
        // Rejects negative ids and null or empty JSON before anything is queued.
        if (nativeHandle == 0 || instanceId < 0 || surfaceId < 0 || json == null || json.length() == 0) {
            return false;
        }
        // Sent as event 19 with ints {instanceId, surfaceId} and the JSON as extra.
        Runnable task = () -> dispatchEvent(19, new int[]{instanceId, surfaceId}, json);
        // On the worker it runs inline instead of being posted behind queued tasks; elsewhere the
        // result of the post is returned.
        if (isOnWorkerThread()) {
            task.run();
            return true;
        }
        return postToWorker(task);
    }

    public final void dispatchFrameEvent(int surface, int frameType, int n, String json) {
        // n must be positive, while surface and frameType may be zero.
        if (nativeHandle == 0 || surface < 0 || frameType < 0 || n <= 0 || json == null || json.length() == 0) {
            return;
        }
        Runnable task = () -> dispatchEvent(23, new int[]{surface, frameType, n}, json);
        if (isOnWorkerThread()) {
            task.run();
            return;
        }
        // The post result is ignored, so a failed post drops the frame event without notice.
        postToWorker(task);
    }

    public final void dispatchHttpResponse(int callId, int status, int httpCode,
                                           String statusText, byte[] body) {
        // Passes the response to native under callId; dropped when there is no handle.
        if (nativeHandle == 0) return;
        nativeDispatchHttpResponse(nativeHandle, callId, status, httpCode, statusText, body);
    }

    // ==================== JNI Native ====================

    private native long nativeInit(int shmSize);

    private native void nativeSetHostAPI(long handle, HostAPIImpl hostAPI);

    private static native byte[] nativeExtractIoniaSecurityPackage(byte[] outerBytes, long expectedVersion);

    private native boolean nativeInitSecurityHost(long handle, Context appContext, byte[] securityPackageBytes);

    private native boolean nativeInitAssetRuntime(long handle, String rootPath);

    private static native boolean nativePutPublisherSetting(String namespace, String value);

    private native boolean nativeAssetMemoryPressure(long handle);

    private native boolean nativeSubmitAssetFact(long handle, byte[] factCBOR);

    private native long nativeLoadModuleFromBundle(long handle, String bundleName, String modulePath, String key, int surfaceType, int attach);

    private native long nativeLoadSecurityModule(long handle, byte[] wasmBytes, String key);

    private static native String nativePublisherSettingsSnapshot();

    private native boolean nativeLoadBundle(long handle, String bundleName,
                                            byte[] bundleBytes, long requiredMinimum,
                                            int source, int autoWarmup, int deferBuiltins);

    private native byte[] nativeBundleReadAsset(long handle, String bundleName, String path);

    private native void nativeDispatchEvent(long handle, int code, @Nullable int[] ints, @Nullable String extra);

    private native boolean nativeDispatchHttpResponse(long handle, int surface, int code, int statusCode,
                                                      @Nullable String statusText, @Nullable byte[] body);

}
