package com.tapsdk.tapad.stubs;

import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.HostAPIImpl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the core's ad flow (part of the engine stand-in, see EngineStandIn; ModuleStandIn
 * runs its exports): it loads an ad of the type the call names from the backend, answers
 * readiness, presents an ad on a surface the host creates and opens (an interstitial or reward
 * video in an ad activity, a splash inline), renders it (with the views of the ad's render list),
 * sends bid notices, and reacts to the ad's own controls and its views' surface events as the
 * core does. For a feed batch it presents and renders an item's media inline in the app's
 * container and takes the app's item events. What an ad is, is what the backend answered.
 */
public final class CoreAdFlow {
    /** Instance id to its loaded ad, and the instances presented. */
    public static final Map<Integer, JSONObject> ads = new ConcurrentHashMap<>();
    public static final Set<Integer> presented = ConcurrentHashMap.newKeySet();
    /** Surface id to the instance it shows. */
    public static final Map<Integer, Integer> surfaces = new ConcurrentHashMap<>();
    static final AtomicInteger layerSessions = new AtomicInteger();
    /** Surface id to the feed item whose media it shows; each media render, with its size in dp. */
    public static final Map<Integer, Integer> mediaItems = new ConcurrentHashMap<>();
    public static final List<JSONObject> mediaRenders = new CopyOnWriteArrayList<>();
    /** Surface id to the size in dp a splash was last laid out at. */
    public static final Map<Integer, float[]> splashSizes = new ConcurrentHashMap<>();
    /** Surfaces whose render list is built: a render for a new viewport keeps the views. */
    static final Set<Integer> rendered = ConcurrentHashMap.newKeySet();
    /** The surface of each render of an ad activity's ad, in order. */
    public static final List<Integer> renders = new CopyOnWriteArrayList<>();

    private CoreAdFlow() {
    }

    static void reset() {
        ads.clear();
        presented.clear();
        surfaces.clear();
        layerSessions.set(0);
        mediaItems.clear();
        mediaRenders.clear();
        splashSizes.clear();
        rendered.clear();
        renders.clear();
    }

    /** The ad type's part of its event names: "native_feed" gives onNativeFeedAdLoaded. */
    static String eventPrefix(String adType) {
        StringBuilder name = new StringBuilder("on");
        for (String word : adType.split("_")) {
            if (!word.isEmpty()) name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.append("Ad").toString();
    }

    /**
     * Asks the backend for an ad with the publisher's media id, and answers the instance with
     * the ad (Loaded) or the backend's code and message (Error).
     */
    static void load(EngineStandIn.Module module, int instanceId, String adType, String requestJson) {
        String prefix = eventPrefix(adType);
        EngineStandIn.request("POST", "/v1/ads", "{\"Content-Type\":\"application/json\"}",
                withMedia(module, with(parse(requestJson), "ad_type", adType)), 10_000,
                (status, httpCode, statusText, body) -> {
                    JSONObject answer = parse(body);
                    JSONObject ad = answer.optJSONObject("ad");
                    if (status == 0 && httpCode == 200 && ad != null) {
                        ads.put(instanceId, ad);
                        EngineStandIn.emit(instanceId, prefix + "Loaded", ad.toString());
                        return;
                    }
                    EngineStandIn.emit(instanceId, prefix + "Error", json(
                            "code", answer.optInt("code", status == 0 ? httpCode : status),
                            "message", answer.optString("message", "request failed: " + statusText)).toString());
                });
    }

    static int isReady(int instanceId) {
        return ads.containsKey(instanceId) && !presented.contains(instanceId) ? 1 : 0;
    }

    /**
     * Presents the loaded ad once: the host creates a surface in the ad's orientation, rendered by
     * ad_render_<its type> (ad_render_interstitial, ad_render_reward_video), with the ad's
     * fallback content as its bundle, and opens it in an ad activity. Answers the surface id;
     * -9351 when there is nothing to present, 0 when the host could not create or open the surface.
     */
    static int present(int instanceId) {
        JSONObject ad = ads.get(instanceId);
        JSONObject fallback = ad == null ? null : ad.optJSONObject("fallback");
        String adType = ad == null ? "" : ad.optString("ad_type");
        return present(instanceId, json("entry", "ad_render_" + adType, "ad_type", adType,
                        "orientation", ad == null ? "" : ad.optString("orientation")),
                fallback == null ? null : fallback.toString().getBytes(StandardCharsets.UTF_8), 0);
    }

    /**
     * Presents the loaded splash once, inline: the host creates a surface rendered by
     * ad_render_splash and opens it in the app's host (hostId). Answers as present(instanceId).
     */
    static int presentSplash(int instanceId, int hostId) {
        return present(instanceId, json("entry", "ad_render_splash", "ad_type", "splash"), null, hostId);
    }

    /** A hostId of 0 opens the surface in an ad activity, a positive one inline in that host. */
    static int present(int instanceId, JSONObject params, byte[] fallback, int hostId) {
        if (!ads.containsKey(instanceId) || !presented.add(instanceId)) return -9351;
        int surfaceId = EngineStandIn.hostApi.createAdSurface(instanceId, params.toString(), fallback);
        if (surfaceId < 0) return 0;
        surfaces.put(surfaceId, instanceId);
        return EngineStandIn.hostApi.openAdSurface(surfaceId, hostId) ? surfaceId : 0;
    }

    /**
     * An image creative shows, with the views of its render list; any other kind the stand-in
     * cannot run traps, the core's fatal error.
     */
    static void render(int instanceId, int surfaceId) {
        renders.add(surfaceId);
        JSONObject ad = ads.get(instanceId);
        if (ad == null) return;
        if ("image".equals(ad.optString("creative"))) {
            EngineStandIn.hostApi.sendSurfaceEvent(surfaceId, "onAdShow", "{}");
            EngineStandIn.hostApi.sendSurfaceEvent(surfaceId, "onAdValidShow", "{}");
            if (rendered.add(surfaceId)) buildViews(ad, instanceId, surfaceId);
        } else {
            EngineStandIn.hostApi.sendSurfaceEvent(surfaceId, "onCoreRuntimeFatal",
                    json("reason", "trap", "creative", ad.optString("creative")).toString());
        }
    }

    /**
     * Lays the splash out at the host's size in dp, again at each new size; the first time it
     * shows. An image shows for the ad's duration, then its time is over and it closes; a video
     * shows its first frame, then its player fails (the host makes no players here), which the
     * core reports as onVideoError. The time over and close go out from the engine's worker, as
     * the core's own timers do.
     */
    static void renderSplash(int instanceId, int surfaceId, float widthDp, float heightDp) {
        JSONObject ad = ads.get(instanceId);
        if (ad == null || splashSizes.put(surfaceId, new float[]{widthDp, heightDp}) != null) return;
        EngineStandIn.hostApi.sendSurfaceEvent(surfaceId, "onAdShow", "{}");
        if ("video".equals(ad.optString("creative"))) {
            EngineStandIn.hostApi.sendSurfaceEvent(surfaceId, "onVideoError", json("reason", "no player").toString());
            return;
        }
        EngineStandIn.hostApi.sendSurfaceEvent(surfaceId, "onAdValidShow", "{}");
        new Handler(Looper.getMainLooper()).postDelayed(() -> DirichletRuntime.getInstance().postToWorker(() -> {
            EngineStandIn.hostApi.sendSurfaceEvent(surfaceId, "onAdTimeOver", "{}");
            EngineStandIn.hostApi.sendSurfaceEvent(surfaceId, "onAdClose", "{}");
        }), ad.optLong("duration_ms"));
    }

    /**
     * Builds the render list through the host: containers and canvases with their attributes,
     * draw commands, animations and clicks; a video, its id the slot it plays in; a web creative
     * whose archive the core fetches.
     */
    static void buildViews(JSONObject ad, int instanceId, int surfaceId) {
        HostAPIImpl host = EngineStandIn.hostApi;
        JSONArray views = ad.optJSONArray("render");
        for (int i = 0; views != null && i < views.length(); i++) {
            JSONObject view = views.optJSONObject(i);
            int id = view.optInt("id");
            int parent = view.optInt("parent");
            JSONArray frame = view.optJSONArray("frame");
            float[] f = new float[4];
            for (int k = 0; frame != null && k < 4; k++) f[k] = (float) frame.optDouble(k, 0);
            String type = view.optString("type");
            if (type.equals("container") || type.equals("canvas")) {
                // The core's view type codes: a container is 0, a canvas 6.
                host.createView(surfaceId, id, parent, type.equals("canvas") ? 6 : 0, f[0], f[1], f[2], f[3]);
                JSONObject attributes = view.optJSONObject("attributes");
                for (Iterator<String> names = attributes == null ? null : attributes.keys(); names != null && names.hasNext(); ) {
                    String name = names.next();
                    host.setViewAttribute(surfaceId, id, name, attributes.optString(name));
                }
                if (view.has("commands")) host.setCanvasCommands(surfaceId, id, view.optJSONArray("commands").toString());
                JSONArray animations = view.optJSONArray("animations");
                for (int k = 0; animations != null && k < animations.length(); k++) {
                    JSONObject animation = animations.optJSONObject(k);
                    host.animateCanvas(surfaceId, id, animation.optString("variable"), (float) animation.optDouble("to"),
                            animation.optInt("duration_ms"), animation.optString("easing"));
                }
                if (view.optBoolean("clickable")) host.setViewClickable(surfaceId, id, true);
            } else if (type.equals("video")) {
                host.createVideoView(surfaceId, id, parent, f[0], f[1], f[2], f[3], true);
                host.loadVideo(surfaceId, id, view.optString("url"));
            } else if (type.equals("web")) {
                host.createWebCreativeView(surfaceId, id, parent, f[0], f[1], f[2], f[3]);
                fetchCreative(ad, instanceId, surfaceId, id, view);
            }
        }
    }

    /**
     * Fetches the creative's archive from the backend, keeps it under the asset runtime's root,
     * and gives the view its package config. Without the archive the view stays empty.
     */
    static void fetchCreative(JSONObject ad, int instanceId, int surfaceId, int viewId, JSONObject view) {
        String key = view.optString("creative_key");
        EngineStandIn.request("GET", "/v1/creatives/" + key + ".zip", "{}", null, 10_000,
                (status, httpCode, statusText, body) -> {
                    if (status != 0 || httpCode != 200) return;
                    File archive = new File(EngineStandIn.assetRoot, "creatives/" + key + ".zip");
                    try {
                        archive.getParentFile().mkdirs();
                        Files.write(archive.toPath(), body);
                    } catch (IOException e) {
                        return;
                    }
                    EngineStandIn.hostApi.setWebCreativePackage(surfaceId, viewId, json(
                            "contract", "web-creative-host/v1", "instance_id", instanceId, "surface_id", surfaceId,
                            "package", json("creative_key", key, "entrypoint", view.optString("entrypoint"),
                                    "archive_uri", "file://" + archive.getPath(),
                                    "package_hash", ByteString.of(body).sha256().hex()),
                            "context", json("track_id", ad.optString("track_id"), "title", ad.optString("title")),
                            "allowed_events", view.optJSONArray("allowed_events"),
                            "allowed_actions", view.optJSONArray("allowed_actions")).toString());
                });
    }

    /**
     * A surface event of the ad's views: a click on a clickable view, or a creative's click
     * action, is the ad's click; a prepared video plays; a video that fails is onVideoError.
     */
    static void surfaceEvent(int instanceId, int surfaceId, String json) {
        JSONObject event = parse(json);
        switch (event.optString("type")) {
            case "view.click":
                press(surfaceId, "click");
                break;
            case "creative.action":
                if ("click".equals(event.optString("name"))) press(surfaceId, "click");
                break;
            case "video.prepared":
                EngineStandIn.hostApi.playVideo(surfaceId, event.optInt("slot"));
                break;
            case "video.error":
                EngineStandIn.hostApi.sendSurfaceEvent(surfaceId, "onVideoError", json(
                        "code", event.optInt("what"), "message", "video failed in slot " + event.optInt("slot")).toString());
                break;
            default:
                break;
        }
    }

    /**
     * The user presses a control the core would draw on the surface (the stand-in draws no
     * views): "close" closes the ad; "click" reports the click, offers a deeplink to the app's
     * hook and, unless the hook took it, opens the landing page in the app.
     */
    public static void press(int surfaceId, String control) {
        Integer instanceId = surfaces.get(surfaceId);
        JSONObject ad = instanceId == null ? null : ads.get(instanceId);
        if (ad == null) return;
        if ("close".equals(control)) {
            EngineStandIn.hostApi.sendSurfaceEvent(surfaceId, "onAdClose", "{}");
            return;
        }
        EngineStandIn.hostApi.sendSurfaceEvent(surfaceId, "onAdClick", "{}");
        String deeplink = ad.optString("deeplink");
        if (!deeplink.isEmpty() && EngineStandIn.hostApi.handleNavigation(ad.optString("ad_type"), deeplink)) return;
        EngineStandIn.hostApi.sendSurfaceEvent(surfaceId, "open_internal_webview", landingPage(ad).toString());
    }

    /** What the host opens the ad's landing page with; event 16 answers its layer session. */
    static JSONObject landingPage(JSONObject ad) {
        return json("url", ad.optString("landing_url"), "title", ad.optString("title"),
                "request_id", ad.optString("request_id"), "track_id", ad.optString("track_id"),
                "landing_headers", ad.optJSONArray("landing_headers"), "track_landing", true,
                "sessionId", layerSessions.incrementAndGet());
    }

    /** The item of the instance's loaded feed batch, or null. */
    static JSONObject feedItem(int instanceId, int itemId) {
        JSONObject batch = ads.get(instanceId);
        JSONArray items = batch == null ? null : batch.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && item.optInt("item_id") == itemId) return item;
        }
        return null;
    }

    /**
     * Presents a feed item's media inline: the host creates a surface rendered by
     * ad_render_native_feed_media and opens it in the app's container (hostId). Answers the
     * surface id; -9351 for an item the instance did not load, 0 when the host could not.
     */
    static int presentFeedMedia(int instanceId, int itemId, int hostId) {
        if (feedItem(instanceId, itemId) == null) return -9351;
        int surfaceId = EngineStandIn.hostApi.createAdSurface(instanceId,
                json("entry", "ad_render_native_feed_media", "ad_type", "native_feed").toString(), null);
        if (surfaceId < 0) return 0;
        mediaItems.put(surfaceId, itemId);
        return EngineStandIn.hostApi.openAdSurface(surfaceId, hostId) ? surfaceId : 0;
    }

    /** The media renders at the container's size (dp) and shows: onAdShow for its item. */
    static void renderFeedMedia(int instanceId, int surfaceId, float width, float height) {
        Integer itemId = mediaItems.get(surfaceId);
        if (itemId == null || feedItem(instanceId, itemId) == null) return;
        mediaRenders.add(json("item_id", itemId, "width", width, "height", height));
        EngineStandIn.hostApi.sendSurfaceEvent(surfaceId, "onAdShow", json("item_id", itemId).toString());
    }

    /**
     * An event the app reports for a feed item: posted to the backend with the item's track id,
     * then answered to the item: a passive show counts as its show, a click as its click, which
     * opens the item's landing page.
     */
    static void feedEvent(EngineStandIn.Module module, int instanceId, int itemId, String eventJson) {
        JSONObject item = feedItem(instanceId, itemId);
        if (item == null) return;
        JSONObject event = with(parse(eventJson), "item_id", itemId, "track_id", item.optString("track_id"));
        EngineStandIn.request("POST", "/v1/ad_events", "{\"Content-Type\":\"application/json\"}",
                withMedia(module, event), 10_000, (status, httpCode, statusText, body) -> {
                });
        String type = event.optString("type");
        if ("passive_show".equals(type)) {
            EngineStandIn.emit(instanceId, "onAdShow", json("item_id", itemId).toString());
        } else if ("click".equals(type)) {
            EngineStandIn.emit(instanceId, "onAdClick", json("item_id", itemId).toString());
            EngineStandIn.emit(instanceId, "open_internal_webview", landingPage(item).toString());
        }
    }

    /** Tells the backend the ad won or lost, with the app's entries; the core needs no answer. */
    static void bidNotice(EngineStandIn.Module module, int instanceId, boolean win, String extrasJson) {
        JSONObject ad = ads.get(instanceId);
        if (ad == null) return;
        JSONObject notice = json("kind", win ? "win" : "loss", "track_id", ad.optString("track_id"),
                "req_uuid", ad.optString("req_uuid"), "price", ad.optLong("price"), "extras", parse(extrasJson));
        EngineStandIn.request("POST", "/v1/bid_notices", "{\"Content-Type\":\"application/json\"}",
                withMedia(module, notice), 10_000, (status, httpCode, statusText, body) -> {
                });
    }

    /** The body with the publisher's media id added. */
    static byte[] withMedia(EngineStandIn.Module module, JSONObject body) {
        return with(body, "media_id", parse(module.publisherSettings).optString("media_id"))
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    static JSONObject parse(byte[] body) {
        try {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    static JSONObject parse(String text) {
        return parse(text == null ? null : text.getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject json(Object... pairs) {
        return with(new JSONObject(), pairs);
    }

    static JSONObject with(JSONObject json, Object... pairs) {
        try {
            for (int i = 0; i < pairs.length; i += 2) json.put((String) pairs[i], pairs[i + 1]);
        } catch (Exception ignored) {
        }
        return json;
    }
}
