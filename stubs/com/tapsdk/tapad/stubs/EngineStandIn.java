package com.tapsdk.tapad.stubs;

import android.content.Context;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.HostAPIImpl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the SDK's native engine (the "core" runtime that runs the ad logic), which can't be
 * had here. A Robolectric shadow of DirichletRuntime that serves its native methods: it accepts
 * bundles after checking their 88-byte header, keeps their modules and assets, keeps publisher
 * settings, hands out module and instance ids and sends events to instance listeners. What a
 * bundle holds (its modules and their exports) is read from the bundle's own payload; what an ad
 * or an answer is comes from the backend, reached only through the project's host API.
 */
@Implements(value = DirichletRuntime.class, isInAndroidSdk = false)
public class EngineStandIn {

    /** A loaded bundle: its version and its JSON payload. */
    public static final class Bundle {
        public final long version;
        public final JSONObject payload;

        Bundle(long version, JSONObject payload) {
            this.version = version;
            this.payload = payload;
        }
    }

    /** A loaded module: its name, its exports and the publisher settings the core was given. */
    public static final class Module {
        public final String name;
        public final Set<String> exports;
        public volatile String publisherSettings;

        Module(String name, Set<String> exports) {
            this.name = name;
            this.exports = exports;
        }
    }

    static final AtomicLong handles = new AtomicLong();
    static final AtomicLong moduleIds = new AtomicLong();
    static final AtomicInteger instanceIds = new AtomicInteger();
    public static final Map<String, Bundle> bundles = new ConcurrentHashMap<>();
    public static final Map<Long, Module> modules = new ConcurrentHashMap<>();
    /** Instance id to the id of the module that created it. */
    public static final Map<Integer, Long> instances = new ConcurrentHashMap<>();
    static final Map<String, String> publisherSettings = new TreeMap<>();
    public static volatile HostAPIImpl hostApi;
    /** The facts the host reported through RuntimeBridge (op 16), in order. */
    public static final List<JSONObject> facts = new CopyOnWriteArrayList<>();
    /** Whether the core has asked the backend for its config in this process. */
    static final AtomicBoolean configRequested = new AtomicBoolean();
    /** Ledger deliveries handed to the host in this process and not settled yet. */
    static final Set<String> handedOut = ConcurrentHashMap.newKeySet();

    /** An engine event the host dispatched: its code, ints and extra. */
    public static final class Event {
        public final int code;
        public final int[] ints;
        public final String extra;

        Event(int code, int[] ints, String extra) {
            this.code = code;
            this.ints = ints;
            this.extra = extra;
        }

        /** "code [ints]", as the tests compare them. */
        @Override
        public String toString() {
            return code + " " + Arrays.toString(ints);
        }
    }

    /** Every event the host dispatched to the engine, in order. */
    public static final List<Event> events = new CopyOnWriteArrayList<>();

    /** Forgets everything, as a new process would. */
    public static void reset() {
        events.clear();
        facts.clear();
        configRequested.set(false);
        handedOut.clear();
        pendingHttp.clear();
        CoreAdFlow.reset();
        SecurityModule.reset();
        bundles.clear();
        modules.clear();
        instances.clear();
        synchronized (publisherSettings) {
            publisherSettings.clear();
        }
        hostApi = null;
    }

    /** The module loaded under the name, or null. */
    public static Module module(String name) {
        for (Module module : modules.values()) {
            if (module.name.equals(name)) return module;
        }
        return null;
    }

    @Implementation
    protected long nativeInit(int shmSize) {
        return shmSize > 0 ? handles.incrementAndGet() : 0L;
    }

    @Implementation
    protected void nativeSetHostAPI(long handle, HostAPIImpl hostAPI) {
        hostApi = hostAPI;
    }

    @Implementation
    protected static byte[] nativeExtractIoniaSecurityPackage(byte[] outerBytes, long expectedVersion) {
        return SecurityModule.extract(outerBytes, expectedVersion);
    }

    /** The security host takes a whole security package (see SecurityModule). */
    @Implementation
    protected boolean nativeInitSecurityHost(long handle, Context appContext, byte[] securityPackageBytes) {
        return handle != 0 && SecurityModule.whole(securityPackageBytes);
    }

    /** The asset runtime's root, where the core keeps the files it fetches (web creatives). */
    public static volatile String assetRoot;

    @Implementation
    protected boolean nativeInitAssetRuntime(long handle, String rootPath) {
        assetRoot = rootPath;
        return handle != 0 && rootPath != null;
    }

    /** Returns whether the value changed. */
    @Implementation
    protected static boolean nativePutPublisherSetting(String namespace, String value) {
        synchronized (publisherSettings) {
            return !value.equals(publisherSettings.put(namespace, value));
        }
    }

    @Implementation
    protected static String nativePublisherSettingsSnapshot() {
        synchronized (publisherSettings) {
            return new JSONObject(publisherSettings).toString();
        }
    }

    @Implementation
    protected boolean nativeAssetMemoryPressure(long handle) {
        return handle != 0;
    }

    @Implementation
    protected boolean nativeSubmitAssetFact(long handle, byte[] factCBOR) {
        return handle != 0 && factCBOR != null;
    }

    /**
     * Accepts an archive whose header is whole (tag, format fields, length, a positive version
     * not below the required minimum) and whose payload is a JSON object naming this bundle.
     */
    @Implementation
    protected boolean nativeLoadBundle(long handle, String bundleName, byte[] bundleBytes,
                                       long requiredMinimum, int source, int autoWarmup, int deferBuiltins) {
        if (handle == 0 || bundleBytes == null || bundleBytes.length < 88) return false;
        ByteBuffer header = ByteBuffer.wrap(bundleBytes).order(ByteOrder.LITTLE_ENDIAN);
        long version = header.getLong(80);
        if (header.getInt(0) != 0x48435244 /* "DRCH" */ || header.getShort(4) != 1 || header.getShort(6) != 1
                || (header.getInt(76) & 0xffffffffL) != bundleBytes.length - 80L
                || version <= 0 || version < requiredMinimum) {
            return false;
        }
        try {
            JSONObject payload = new JSONObject(new String(bundleBytes, 88, bundleBytes.length - 88,
                    StandardCharsets.UTF_8));
            if (!bundleName.equals(payload.optString("id"))) return false;
            bundles.put(bundleName, new Bundle(version, payload));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Implementation
    protected byte[] nativeBundleReadAsset(long handle, String bundleName, String path) {
        Bundle bundle = bundles.get(bundleName);
        JSONObject assets = bundle == null ? null : bundle.payload.optJSONObject("assets");
        String asset = assets == null ? null : assets.optString(path, null);
        return asset == null ? null : asset.getBytes(StandardCharsets.UTF_8);
    }

    /** Loads a module the bundle lists, with the exports the bundle gives it. */
    @Implementation
    protected long nativeLoadModuleFromBundle(long handle, String bundleName, String modulePath,
                                              String key, int surfaceType, int attach) {
        Bundle bundle = bundles.get(bundleName);
        JSONObject listed = bundle == null ? null : bundle.payload.optJSONObject("modules");
        JSONArray exports = listed == null ? null : listed.optJSONArray(modulePath);
        if (handle == 0 || exports == null) return 0L;
        Set<String> names = new HashSet<>();
        for (int i = 0; i < exports.length(); i++) names.add(exports.optString(i));
        long id = moduleIds.incrementAndGet();
        modules.put(id, new Module(key, names));
        return id;
    }

    @Implementation
    protected long nativeLoadSecurityModule(long handle, byte[] wasmBytes, String key) {
        return SecurityModule.load(handle, wasmBytes, key);
    }

    /** Engine events (memory pressure, frame events, downloads) need no answer here. */
    @Implementation
    protected void nativeDispatchEvent(long handle, int code, int[] ints, String extra) {
        events.add(new Event(code, ints, extra));
        // A surface event (19: instance, surface) is the core's to act on.
        if (code == 19) CoreAdFlow.surfaceEvent(ints[0], ints[1], extra);
    }

    /** What the core does with the outcome of one of its HTTP requests. */
    public interface HttpAnswer {
        void onAnswer(int status, int httpCode, String statusText, byte[] body);
    }

    static final AtomicInteger callIds = new AtomicInteger();
    static final Map<Integer, HttpAnswer> pendingHttp = new ConcurrentHashMap<>();

    /**
     * Makes a request to the backend, as the core does: through the host API, to the address the
     * backend setting names. Returns the call id.
     */
    public static int request(String method, String path, String headersJson, byte[] body, int timeoutMs,
                              HttpAnswer answer) {
        int callId = callIds.incrementAndGet();
        pendingHttp.put(callId, answer);
        hostApi.httpRequest(callId, method, System.getProperty(BackendStandIn.URL_PROPERTY) + path,
                headersJson, body, timeoutMs);
        return callId;
    }

    /** Cancels through the host; the answer stays registered, so a late delivery would show. */
    public static void cancel(int callId) {
        hostApi.cancelHttpRequest(callId);
    }

    @Implementation
    protected boolean nativeDispatchHttpResponse(long handle, int surface, int code, int statusCode,
                                                 String statusText, byte[] body) {
        HttpAnswer answer = pendingHttp.remove(surface);
        if (answer == null) return false;
        answer.onAnswer(code, statusCode, statusText, body);
        return true;
    }

    /** Sends an event to the instance's listener, as the core does. */
    public static void emit(int instanceId, String type, String json) {
        com.tapsdk.tapad.internal.runtime.StringPairCallback listener =
                DirichletRuntime.getInstance().getInstanceListener(instanceId);
        if (listener != null) listener.onPair(type, json);
    }
}
