package com.tapsdk.tapad.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.tapsdk.tapad.internal.runtime.download.NamedThreadFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * STAND-IN for the ad backend, which can't be had here: a small HTTP server on a free loopback
 * port. Each answer is computed from the request. start() points the engine stand-in at it through
 * the system property URL_PROPERTY. Bundle files go out over HTTPS on a second loopback listener.
 */
public final class BackendStandIn {
    public static final String URL_PROPERTY = "tapad.backend.url";
    /** The user action types the backend records. */
    public static final Set<Integer> ACTION_TYPES = new HashSet<>(Arrays.asList(1, 2, 3, 4));
    /** The code the backend answers for a rejected user action. */
    public static final int CODE_INVALID_ACTION = 40010;
    /** The code the backend answers for a request without a known media id. */
    public static final int CODE_UNKNOWN_MEDIA = 40300;
    /** Files served under /files/<name>, as a test publishes them. */
    public static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** The Range header of each /files request in arrival order, "-" for none. */
    public static final List<String> fileRanges = new CopyOnWriteArrayList<>();

    /** The code the backend answers for an ad request or notice that is not JSON. */
    public static final int CODE_BAD_REQUEST = 40000;
    /** The code the backend answers when a space has no ad of the asked type. */
    public static final int CODE_NO_FILL = 40400;
    /** The code the backend answers for a bid notice about an ad it never served. */
    public static final int CODE_UNKNOWN_AD = 40410;
    /**
     * The ad spaces the backend fills, with the ad type each serves and what its ads carry:
     * a landing page only, a deeplink too, or a script creative; views (a container with a
     * clickable canvas and a video) or a web creative to render; a splash, an image or a video. A
     * feed space's batch holds FEED_ITEMS items.
     */
    public static final Map<Long, String[]> SPACES = Map.of(
            1000L, new String[]{"interstitial", "landing"},
            1001L, new String[]{"interstitial", "deeplink"},
            1002L, new String[]{"interstitial", "script"},
            1003L, new String[]{"interstitial", "views"},
            1004L, new String[]{"interstitial", "web"},
            1100L, new String[]{"native_feed", "landing"},
            1200L, new String[]{"reward_video", "landing"},
            1201L, new String[]{"reward_video", "views"},
            2000L, new String[]{"splash", "image"},
            2001L, new String[]{"splash", "video"});
    public static final int FEED_ITEMS = 2;
    /** How long the videos it serves play, as Android's decoder would find. */
    public static final int VIDEO_MS = 3000;

    /** How long a splash shows; the size of an ad's image. */
    public static final long SPLASH_MS = 3000L;
    public static final int IMAGE_WIDTH = 90;
    public static final int IMAGE_HEIGHT = 160;
    /** While set, ad images get 503. */
    public volatile boolean imagesUnavailable;

    /** Track ids of the ads served, and the bid notices received about them. */
    public static final Set<String> served = ConcurrentHashMap.newKeySet();
    public static final List<JSONObject> bidNotices = new CopyOnWriteArrayList<>();
    /** The events reported about served feed items (shows, clicks), in arrival order. */
    public static final List<JSONObject> adEvents = new CopyOnWriteArrayList<>();
    static final AtomicInteger adCount = new AtomicInteger();

    public final HttpServer server;
    /** The second listener: HTTPS on another loopback port, serving bundle files. */
    public final HttpsServer bundleServer;
    /** Bundle files served under /bundles/, by file name ("style.drch" holds bundle "style"). */
    public final Map<String, byte[]> bundleFiles = new ConcurrentHashMap<>();
    /** While set, each bundle file arrives with its last byte flipped, as a corrupted transfer would. */
    public volatile boolean corruptDownloads;
    public final AtomicInteger bundleDownloads = new AtomicInteger();
    /** The experiment ids each media runs; a config request gets the device's assignment in each. */
    public final Map<Long, List<String>> experiments = new ConcurrentHashMap<>();
    /** The collection switches the config answers (CollectionConfig's keys); empty allows all. */
    public final Map<String, Object> collectionPolicy = new ConcurrentHashMap<>();
    public final List<JSONObject> configRequests = new CopyOnWriteArrayList<>();
    public final List<JSONObject> telemetryBatches = new CopyOnWriteArrayList<>();
    /** The exposures the security module reported. */
    public final List<JSONObject> exposures = new CopyOnWriteArrayList<>();
    /** While set, telemetry uploads get 503; refused counts them. */
    public volatile boolean telemetryUnavailable;
    public final AtomicInteger telemetryRefused = new AtomicInteger();
    /** When each assignment was made, so a repeated config answers the same assignment. */
    final Map<String, Long> assignedAt = new ConcurrentHashMap<>();
    /** Assignments whose 306d9f00 event arrived; they are not handed out again. */
    final Set<String> reportedAssignments = ConcurrentHashMap.newKeySet();

    private BackendStandIn(HttpServer server) throws IOException {
        this.server = server;
        server.createContext("/v1/config", this::config);
        server.createContext("/v1/telemetry", this::telemetry);
        server.createContext("/v1/exposures", this::exposures);
        server.createContext("/images/", this::image);
        bundleServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        bundleServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
        bundleServer.createContext("/bundles/", this::bundleFile);
        bundleServer.start();
    }

    public static BackendStandIn start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/user_actions", BackendStandIn::userActions);
        server.createContext("/files/", BackendStandIn::files);
        // A pool, so the segments of one download are served in parallel.
        server.setExecutor(Executors.newCachedThreadPool(new NamedThreadFactory("backend")));
        fileRanges.clear();
        server.createContext("/v1/ads", BackendStandIn::ads);
        server.createContext("/v1/bid_notices", BackendStandIn::bidNotices);
        server.createContext("/v1/ad_events", exchange -> record(exchange, adEvents, "ad event"));
        server.createContext("/v1/creatives/", BackendStandIn::creative);
        // Android plays the videos this backend serves; the shadow player knows them from here.
        ShadowMediaPlayer.setMediaInfoProvider(BackendStandIn::videoInfo);
        server.start();
        System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        return new BackendStandIn(server);
    }

    public void stop() {
        server.stop(0);
        bundleServer.stop(0);
    }

    /** The PKCS12 store keytool made for 127.0.0.1 in this run; it holds the key and certificate. */
    static File keyStore;
    static final String STORE_PASSWORD = "backend-stand-in";

    /**
     * A TLS context whose certificate (SAN ip:127.0.0.1) the JDK's keytool makes once a run. The
     * same store becomes the trust store through the standard javax.net.ssl properties, so
     * clients trust the listener with none of their checks loosened.
     */
    static synchronized SSLContext tls() throws IOException {
        try {
            if (keyStore == null) {
                File store = File.createTempFile("backend-stand-in", ".p12");
                store.delete();
                store.deleteOnExit();
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                        "-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                        "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                        "-keystore", store.getPath(), "-storepass", STORE_PASSWORD).redirectErrorStream(true).start();
                String output = read(keytool.getInputStream());
                if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + output);
                keyStore = store;
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) {
                keys.load(in, STORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, STORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(managers.getKeyManagers(), null, null);
            System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            return context;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException("no TLS context for the bundle listener", e);
        }
    }

    /**
     * A media's config, computed from its request: telemetry goes to this server, one entry a
     * batch; the collection policy; the runtime config naming each bundle file served over HTTPS;
     * and the device's assignments (by its adn_did) in the media's experiments.
     */
    void config(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(read(exchange.getRequestBody()));
            long mediaId = request.optLong("media_id", 0L);
            if (mediaId <= 0L) {
                answer(exchange, 403, Map.of("code", CODE_UNKNOWN_MEDIA, "message", "unknown media"));
                return;
            }
            configRequests.add(request);
            JSONArray bundles = new JSONArray();
            for (Map.Entry<String, byte[]> file : bundleFiles.entrySet()) {
                byte[] bytes = file.getValue();
                bundles.put(new JSONObject()
                        .put("id", file.getKey().replace(".drch", ""))
                        .put("bundle_version_code", ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getLong(80))
                        .put("sha256", ByteString.of(bytes).sha256().hex())
                        .put("size_bytes", bytes.length)
                        .put("url", "https://127.0.0.1:" + bundleServer.getAddress().getPort() + "/bundles/" + file.getKey())
                        .put("min_sdk_version_code", 1)
                        .put("max_sdk_version_code", Integer.MAX_VALUE)
                        // The host API a bundle needs is its format tag and versions (header bytes 0-7).
                        .put("host_compatibility_id", ByteString.of(bytes, 0, 8).sha256().hex()));
            }
            String adnDid = request.getJSONObject("device").getJSONObject("dynamic").optString("adn_did");
            JSONArray assignments = new JSONArray();
            for (String experiment : adnDid.isEmpty() ? List.<String>of() : experiments.getOrDefault(mediaId, List.of())) {
                String id = "asg_v1_" + experiment + "_" + adnDid;
                if (reportedAssignments.contains(id)) continue;
                assignments.put(new JSONObject().put("assignment_id", id)
                        .put("event_time_ms", assignedAt.computeIfAbsent(id, key -> System.currentTimeMillis()))
                        .put("experiment_id", experiment)
                        .put("vid", experiment + "_v" + Math.floorMod(adnDid.hashCode(), 2))
                        .put("feature_key", experiment).put("feature_keys", experiment)
                        .put("assignment_unit", "adn_did").put("assignment_key", adnDid).put("adn_did", adnDid));
            }
            answer(exchange, 200, Map.of("code", 0,
                    "telemetry", new JSONObject()
                            .put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/telemetry")
                            .put("batch_size", 1).put("allowed_events", new JSONArray()).put("blocked_events", new JSONArray()),
                    "collection", new JSONObject(collectionPolicy),
                    "data_collection_enabled", true,
                    "runtime_config", new JSONObject().put("enabled", true)
                            .put("bundles_present", bundles.length() > 0).put("bundles", bundles),
                    "assignments", assignments));
        } catch (JSONException e) {
            answer(exchange, 400, Map.of("code", 400, "message", "malformed config request"));
        }
    }

    /**
     * Records a telemetry batch: a text/plain JSON body sent with an X-Code header, naming its
     * client, whose entries are each an event or a fact with fields. 503 while unavailable, 400 to
     * anything else.
     */
    void telemetry(HttpExchange exchange) throws IOException {
        if (telemetryUnavailable) {
            telemetryRefused.incrementAndGet();
            answer(exchange, 503, Map.of("code", 503, "message", "telemetry unavailable"));
            return;
        }
        try {
            JSONObject batch = new JSONObject(read(exchange.getRequestBody()));
            if (!"text/plain".equals(exchange.getRequestHeaders().getFirst("Content-Type"))
                    || exchange.getRequestHeaders().getFirst("X-Code") == null || batch.getString("client_id").isEmpty()) {
                throw new JSONException("not a telemetry batch");
            }
            JSONArray entries = batch.getJSONArray("entries");
            List<String> assignments = new ArrayList<>();
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                JSONObject fields = entry.getJSONObject("fields");
                if (!entry.getString("kind").matches("event|fact")) throw new JSONException("unknown entry kind");
                if ("306d9f00".equals(entry.get("name"))) assignments.add(fields.getString("assignment_id"));
            }
            reportedAssignments.addAll(assignments);
            telemetryBatches.add(batch);
            answer(exchange, 200, Map.of("code", 0, "accepted", entries.length()));
        } catch (JSONException e) {
            answer(exchange, 400, Map.of("code", 400, "message", "malformed telemetry batch"));
        }
    }

    /** How many telemetry entries that arrived contain the text. */
    public int telemetryEntries(String text) {
        int count = 0;
        for (JSONObject batch : telemetryBatches) {
            JSONArray entries = batch.optJSONArray("entries");
            for (int i = 0; i < entries.length(); i++) {
                if (entries.optJSONObject(i).toString().contains(text)) count++;
            }
        }
        return count;
    }

    /** Serves a bundle file over HTTPS. */
    void bundleFile(HttpExchange exchange) throws IOException {
        byte[] file = bundleFiles.get(exchange.getRequestURI().getPath().substring("/bundles/".length()));
        if (file == null) {
            answer(exchange, 404, Map.of("code", 404, "message", "no such bundle file"));
            return;
        }
        bundleDownloads.incrementAndGet();
        byte[] body = file.clone();
        if (corruptDownloads) body[body.length - 1] ^= 1;
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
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

    /** Publishes the bytes; returns what a download request needs of them: url, size, md5, name. */
    public static JSONObject publish(String name, byte[] bytes) throws JSONException {
        files.put(name, bytes);
        return new JSONObject().put("url", System.getProperty(URL_PROPERTY) + "/files/" + name)
                .put("apk_size", bytes.length).put("apk_md5", ByteString.of(bytes).md5().hex()).put("file_name", name);
    }

    /**
     * Serves a published file with a strong ETag. "Range: bytes=a-b" (or "a-") is answered 206
     * with its Content-Range, or 416 past the end; an If-Range naming another ETag gets the whole
     * file with 200. The query "flag" misbehaves for error tests: ignore-range answers whole,
     * close-early drops the connection halfway through the body, slow paces the body.
     */
    static void files(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
        String flag = String.valueOf(exchange.getRequestURI().getQuery());
        fileRanges.add(range == null ? "-" : range);
        byte[] bytes = files.get(exchange.getRequestURI().getPath().substring("/files/".length()));
        if (bytes == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String etag = '"' + ByteString.of(bytes).md5().hex() + '"';
        exchange.getResponseHeaders().set("ETag", etag);
        int start = 0;
        int end = bytes.length - 1;
        int status = 200;
        if (range != null && range.startsWith("bytes=") && !flag.contains("ignore-range")
                && (ifRange == null || ifRange.equals(etag))) {
            String[] bounds = range.substring(6).split("-", -1);
            start = Integer.parseInt(bounds[0]);
            end = bounds[1].isEmpty() ? end : Math.min(end, Integer.parseInt(bounds[1]));
            exchange.getResponseHeaders().set("Content-Range",
                    start > end ? "bytes */" + bytes.length : "bytes " + start + "-" + end + "/" + bytes.length);
            if (start > end) {
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            status = 206;
        }
        int length = end - start + 1;
        exchange.sendResponseHeaders(status, length);
        OutputStream out = exchange.getResponseBody();
        int sent = flag.contains("close-early") ? length / 2 : length;
        for (int offset = 0; offset < sent; offset += 65536) {
            out.write(bytes, start + offset, Math.min(65536, sent - offset));
            out.flush();
            if (flag.contains("slow")) {
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        // Short of the declared length, close() throws and the server drops the connection.
        out.close();
    }

    /**
     * Serves an ad for a known media's space of the asked type: its price, track id and request
     * uuid, the request's id, the page it lands on (with a header carrying the track id), a
     * deeplink where the space has them, the creative, and the fallback content a takeover
     * shows, whose outcome table closes the ad on its close control (1) and on back (3). A splash
     * also carries its image (served here), when it expires and how long it shows.
     */
    static void ads(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(read(exchange.getRequestBody()));
            if (request.optLong("media_id", 0L) <= 0L) {
                answer(exchange, 403, Map.of("code", CODE_UNKNOWN_MEDIA, "message", "unknown media"));
                return;
            }
            long spaceId = request.optLong("space_id");
            String adType = request.optString("ad_type");
            String[] space = SPACES.get(spaceId);
            if (space == null || !space[0].equals(adType)) {
                answer(exchange, 404, Map.of("code", CODE_NO_FILL, "message", "no " + adType + " ad for space " + spaceId));
                return;
            }
            String trackId = "track-" + spaceId + "-" + adCount.incrementAndGet();
            String title = "Ad " + trackId;
            JSONObject ad = new JSONObject()
                    .put("ad_type", adType)
                    .put("price", 100 + spaceId % 1000 * 10)
                    .put("track_id", trackId)
                    .put("req_uuid", UUID.randomUUID().toString())
                    .put("request_id", request.optString("request_id"))
                    .put("title", title)
                    .put("landing_url", System.getProperty(URL_PROPERTY) + "/landing/" + trackId)
                    .put("landing_headers", new JSONArray().put(new JSONObject()
                            .put("name", "X-Track-Id").put("valueList", new JSONArray().put(trackId)).put("mode", 0)))
                    .put("deeplink", space[1].equals("deeplink") ? "tapadexample://ad/" + trackId : "")
                    .put("creative", space[1].equals("script") || space[1].equals("video") ? space[1] : "image")
                    .put("render", renderList(space[1], trackId))
                    .put("orientation", "portrait")
                    .put("extras", new JSONObject().put("space_id", spaceId))
                    .put("fallback", new JSONObject().put("title", title).put("text", "Sponsored, space " + spaceId)
                            .put("outcomes", new JSONObject().put("1", 1).put("2", 3)));
            if (adType.equals("splash")) {
                ad.put("image_url", System.getProperty(URL_PROPERTY) + "/images/" + trackId + ".png")
                        .put("expire_time", System.currentTimeMillis() / 1000 + 1800).put("duration_ms", SPLASH_MS);
            }
            served.add(trackId);
            answer(exchange, 200, Map.of("code", 0, "ad", adType.equals("native_feed") ? feed(ad, spaceId) : ad));
        } catch (JSONException e) {
            answer(exchange, 400, Map.of("code", CODE_BAD_REQUEST, "message", "malformed ad request"));
        }
    }

    /**
     * A feed batch made of the ad: its request uuid and id, and FEED_ITEMS items, each the ad
     * under its own item id, track id, title and image (served under /images/).
     */
    static JSONObject feed(JSONObject ad, long spaceId) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = 1; i <= FEED_ITEMS; i++) {
            String trackId = ad.getString("track_id") + "-" + i;
            served.add(trackId);
            items.put(new JSONObject(ad.toString()).put("item_id", i).put("track_id", trackId)
                    .put("title", "Ad " + trackId).put("description", "Sponsored, item " + i + " of space " + spaceId)
                    .put("images", new JSONArray().put(new JSONObject().put("image_url", System.getProperty(URL_PROPERTY)
                            + "/images/" + trackId + ".png").put("width", IMAGE_WIDTH).put("height", IMAGE_HEIGHT))));
        }
        return new JSONObject().put("ad_type", "native_feed").put("req_uuid", ad.getString("req_uuid"))
                .put("request_id", ad.getString("request_id")).put("items", items);
    }

    /**
     * The image of a served ad, a PNG made for each request in a colour of the ad's own (from its
     * track id); 404 for an ad it never served, 503 while images are unavailable.
     */
    void image(HttpExchange exchange) throws IOException {
        String trackId = exchange.getRequestURI().getPath().substring("/images/".length()).replace(".png", "");
        if (imagesUnavailable || !served.contains(trackId)) {
            int status = imagesUnavailable ? 503 : 404;
            answer(exchange, status, Map.of("code", status, "message", "no image"));
            return;
        }
        BufferedImage image = new BufferedImage(IMAGE_WIDTH, IMAGE_HEIGHT, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < IMAGE_WIDTH; x++) {
            for (int y = 0; y < IMAGE_HEIGHT; y++) image.setRGB(x, y, trackId.hashCode() & 0xffffff);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }

    /**
     * What an ad of the kind renders: for views, a container holding a clickable canvas (a disc
     * with a ring that fills over the video's time) and a video this backend serves; for web, a
     * creative whose archive is /v1/creatives/<track id>.zip. Other kinds render nothing more.
     */
    static JSONArray renderList(String kind, String trackId) throws JSONException {
        JSONArray views = new JSONArray();
        if (kind.equals("views")) {
            String video = "video-" + trackId + ".mp4";
            files.put(video, ("video of " + trackId).getBytes(StandardCharsets.UTF_8));
            views.put(new JSONObject().put("id", 1).put("type", "container").put("parent", 0)
                    .put("frame", new JSONArray(List.of(0, 0, 0, 0)))
                    .put("attributes", new JSONObject().put("backgroundColor", "#1E2A38").put("borderRadius", "12")));
            views.put(new JSONObject().put("id", 2).put("type", "canvas").put("parent", 1)
                    .put("frame", new JSONArray(List.of(16, 16, 96, 96)))
                    .put("attributes", new JSONObject().put("opacity", "0.9"))
                    .put("commands", new JSONArray()
                            .put(new JSONObject().put("type", 3).put("x", 0.5).put("y", 0.5).put("radius", 0.5).put("color", "#2E7D32"))
                            .put(new JSONObject().put("type", 4).put("x", 0.5).put("y", 0.5).put("radius", 0.4)
                                    .put("color", "#FFFFFF").put("stroke_width", 0.08).put("sweep_angle", "var:progress*360")))
                    .put("animations", new JSONArray().put(new JSONObject().put("variable", "progress").put("to", 1)
                            .put("duration_ms", VIDEO_MS).put("easing", "linear")))
                    .put("clickable", true));
            views.put(new JSONObject().put("id", 3).put("type", "video").put("parent", 1)
                    .put("frame", new JSONArray(List.of(0, 128, 0, 0)))
                    .put("url", System.getProperty(URL_PROPERTY) + "/files/" + video));
        } else if (kind.equals("web")) {
            views.put(new JSONObject().put("id", 1).put("type", "web").put("parent", 0)
                    .put("frame", new JSONArray(List.of(0, 0, 0, 0))).put("creative_key", trackId)
                    .put("entrypoint", "index.html").put("allowed_events", new JSONArray().put("viewable"))
                    .put("allowed_actions", new JSONArray().put("click")));
        }
        return views;
    }

    /**
     * The web creative of a served ad as a ZIP: an entry page naming the ad, and a script that,
     * through the host's bridge, tells it the creative is viewable and ready, and reports a click.
     */
    static void creative(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/v1/creatives/".length());
        String key = name.replace(".zip", "");
        if (!name.endsWith(".zip") || !served.contains(key)) {
            answer(exchange, 404, Map.of("code", CODE_UNKNOWN_AD, "message", "no creative " + name));
            return;
        }
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(archive)) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write(("<!doctype html><html><head><meta charset=\"utf-8\"><title>Ad " + key + "</title></head>"
                    + "<body style=\"margin:0;background:#1E2A38;color:#FFFFFF\"><p>Ad " + key + "</p>"
                    + "<script src=\"creative.js\"></script></body></html>").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("creative.js"));
            zip.write(("var bridge = window.DirichletCreativeBridge;\n"
                    + "function send(m) { bridge.postMessage(JSON.stringify(m)); }\n"
                    + "document.body.onclick = function () { send({type: 'creative.action', name: 'click'}); };\n"
                    + "send({type: 'creative.event', name: 'viewable'});\n"
                    + "send({type: 'creative.ready'});\n").getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(200, archive.size());
        try (OutputStream out = exchange.getResponseBody()) {
            archive.writeTo(out);
        }
    }

    /** A file this backend serves plays for VIDEO_MS; anything else cannot be opened. */
    static ShadowMediaPlayer.MediaInfo videoInfo(DataSource source) {
        for (String name : files.keySet()) {
            if (source.equals(DataSource.toDataSource(System.getProperty(URL_PROPERTY) + "/files/" + name))) {
                return new ShadowMediaPlayer.MediaInfo(VIDEO_MS, 0);
            }
        }
        return null;
    }

    /** Records a win or loss notice about a served ad. */
    static void bidNotices(HttpExchange exchange) throws IOException {
        record(exchange, bidNotices, "bid notice");
    }

    /** Records a report about a served ad (its track id) in the list; 404 for any other ad. */
    static void record(HttpExchange exchange, List<JSONObject> into, String what) throws IOException {
        try {
            JSONObject report = new JSONObject(read(exchange.getRequestBody()));
            if (!served.contains(report.optString("track_id"))) {
                answer(exchange, 404, Map.of("code", CODE_UNKNOWN_AD, "message", "unknown ad"));
                return;
            }
            into.add(report);
            answer(exchange, 200, Map.of("code", 0));
        } catch (JSONException e) {
            answer(exchange, 400, Map.of("code", CODE_BAD_REQUEST, "message", "malformed " + what));
        }
    }

    /** Records a closed exposure of a served ad: its request uuid, duration and touches. */
    void exposures(HttpExchange exchange) throws IOException {
        try {
            JSONObject exposure = new JSONObject(read(exchange.getRequestBody()));
            if (!served.contains(exposure.getString("track_id"))) {
                answer(exchange, 404, Map.of("code", CODE_UNKNOWN_AD, "message", "unknown ad"));
                return;
            }
            if (exposure.getString("request_uuid").isEmpty() || exposure.getLong("duration_ms") < 0
                    || exposure.getInt("touches") < 0) {
                throw new JSONException("not an exposure");
            }
            exposures.add(exposure);
            answer(exchange, 200, Map.of("code", 0));
        } catch (JSONException e) {
            answer(exchange, 400, Map.of("code", CODE_BAD_REQUEST, "message", "malformed exposure"));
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
