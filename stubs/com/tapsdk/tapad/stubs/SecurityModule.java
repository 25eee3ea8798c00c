package com.tapsdk.tapad.stubs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the runtime's security module ("ionia") and the security host that takes its
 * package (part of the engine stand-in, see EngineStandIn; ModuleStandIn runs its exports). The
 * package is the "ISB1" layout as is, with no outer wrapping: the tag, the version as two 32-bit
 * little-endian halves, the code and dex lengths, the code (a JSON object listing the module's
 * exports) and the dex part (which starts with the dex tag). The module counts the touches it is
 * given for each exposure and reports each closed exposure to the backend.
 */
public final class SecurityModule {
    /** The scene of each triggered request uuid, and the touches given for each exposure. */
    static final Map<String, String> scenes = new ConcurrentHashMap<>();
    static final Map<String, Integer> touches = new ConcurrentHashMap<>();

    private SecurityModule() {
    }

    static void reset() {
        scenes.clear();
        touches.clear();
    }

    /** Whether the bytes are a whole package: tag, positive version, lengths filling it, a dex part. */
    static boolean whole(byte[] bytes) {
        if (bytes == null || bytes.length < 20) return false;
        ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        long code = header.getInt(12) & 0xffffffffL;
        long dex = header.getInt(16) & 0xffffffffL;
        return header.getInt(0) == 0x31425349 /* "ISB1" */ && header.getLong(4) > 0
                && code > 0 && dex >= 4 && 20 + code + dex == bytes.length
                && header.getInt(20 + (int) code) == 0x0a786564 /* "dex\n" */;
    }

    /** The package of the expected version, or null. */
    static byte[] extract(byte[] outer, long expectedVersion) {
        return whole(outer) && ByteBuffer.wrap(outer).order(ByteOrder.LITTLE_ENDIAN).getLong(4) == expectedVersion
                ? outer.clone() : null;
    }

    /** Loads module code listing its exports; 0 for anything else. */
    static long load(long handle, byte[] code, String key) {
        try {
            JSONArray exports = new JSONObject(new String(code, StandardCharsets.UTF_8)).getJSONArray("exports");
            if (handle == 0) return 0L;
            Set<String> names = new HashSet<>();
            for (int i = 0; i < exports.length(); i++) names.add(exports.getString(i));
            long id = EngineStandIn.moduleIds.incrementAndGet();
            EngineStandIn.modules.put(id, new EngineStandIn.Module(key, names));
            return id;
        } catch (Exception e) {
            return 0L;
        }
    }

    static void trigger(String requestUuid, String scene) {
        scenes.put(requestUuid, scene);
    }

    static void touch(String trackId, String requestUuid) {
        touches.merge(trackId + "\n" + requestUuid, 1, Integer::sum);
    }

    /** Reports the closed exposure with the touches given for it, and the scene of its trigger. */
    static void exposure(String trackId, String requestUuid, int durationMs) {
        Integer touched = touches.remove(trackId + "\n" + requestUuid);
        JSONObject report = CoreAdFlow.json("track_id", trackId, "request_uuid", requestUuid,
                "duration_ms", durationMs, "touches", touched == null ? 0 : touched,
                "scene", scenes.getOrDefault(requestUuid, ""));
        EngineStandIn.request("POST", "/v1/exposures", "{\"Content-Type\":\"application/json\"}",
                report.toString().getBytes(StandardCharsets.UTF_8), 10_000, (status, httpCode, statusText, body) -> {
                });
    }
}
