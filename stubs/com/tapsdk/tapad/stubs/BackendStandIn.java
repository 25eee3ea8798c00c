package com.tapsdk.tapad.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the ad backend, which can't be had here: a small HTTP server on a free loopback
 * port. Each answer is computed from the request. start() points the engine stand-in at it through
 * the system property URL_PROPERTY.
 */
public final class BackendStandIn {
    public static final String URL_PROPERTY = "tapad.backend.url";
    /** The user action types the backend records. */
    public static final Set<Integer> ACTION_TYPES = new HashSet<>(Arrays.asList(1, 2, 3, 4));
    /** The code the backend answers for a rejected user action. */
    public static final int CODE_INVALID_ACTION = 40010;
    /** The code the backend answers for a request without a known media id. */
    public static final int CODE_UNKNOWN_MEDIA = 40300;

    public final HttpServer server;

    private BackendStandIn(HttpServer server) {
        this.server = server;
    }

    public static BackendStandIn start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/user_actions", BackendStandIn::userActions);
        server.start();
        System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        return new BackendStandIn(server);
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Records a batch of user actions for a media: every action needs a known type and a positive
     * time, or the whole batch is refused with the first fault.
     */
    static void userActions(HttpExchange exchange) throws IOException {
        try {
            JSONObject batch = new JSONObject(read(exchange.getRequestBody()));
            if (batch.optLong("media_id", 0L) <= 0L) {
                answer(exchange, 403, Map.of("code", CODE_UNKNOWN_MEDIA, "message", "unknown media"));
                return;
            }
            JSONArray actions = batch.getJSONArray("actions");
            for (int i = 0; i < actions.length(); i++) {
                JSONObject action = actions.getJSONObject(i);
                int type = action.optInt("action_type", -1);
                if (!ACTION_TYPES.contains(type) || action.optLong("action_time", 0L) <= 0L) {
                    answer(exchange, 400, Map.of("code", CODE_INVALID_ACTION,
                            "message", "invalid user action " + i + ": type " + type));
                    return;
                }
            }
            answer(exchange, 200, Map.of("code", 0, "accepted", actions.length()));
        } catch (JSONException e) {
            answer(exchange, 400, Map.of("code", CODE_INVALID_ACTION, "message", "malformed user actions"));
        }
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static void answer(HttpExchange exchange, int code, Map<String, Object> body) throws IOException {
        byte[] bytes = new JSONObject(body).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
