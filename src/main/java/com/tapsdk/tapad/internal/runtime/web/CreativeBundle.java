/*
 * Turns a creative's ZIP into an in-memory map from path to bytes, then acts as the WebView's
 * client so every request is answered from that map. fromArchive builds it and refuses bad
 * archives. attach then configures the view, registers the bridge and loads ORIGIN plus the
 * entrypoint. Each request the page makes after that comes to shouldInterceptRequest.
 */
package com.tapsdk.tapad.internal.runtime.web;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * A web creative's files, read from its ZIP archive, and the client of the WebView that shows
 * it: the WebView is served these files under ORIGIN and nothing else, so the creative reaches
 * no network and no local file.
 */
public final class CreativeBundle extends WebViewClient {
    /**
     * Names under .invalid never resolve, so this origin only gives the files a URL and no request
     * to it can reach a host.
     */
    public static final String ORIGIN = "https://creative.dirichlet.invalid/";

    public final String entrypoint;
    /** The archive's files by path. */
    public final Map<String, byte[]> files;

    public CreativeBundle(String entrypoint, Map<String, byte[]> files) {
        this.entrypoint = entrypoint;
        this.files = files;
    }

    /** Reads the archive; one without the entrypoint, or with a path leaving it, is refused. */
    public static CreativeBundle fromArchive(String entrypoint, byte[] archive) throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
            // A later entry with the same name replaces the earlier one's bytes.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.isDirectory()) continue;
                // A name such as ../x or /x is refused, and so is any name merely containing two
                // dots, like a..b.png. The whole archive fails; the entry is not just skipped.
                if (entry.getName().startsWith("/") || entry.getName().contains("..")) {
                    throw new WebCreativeException("path", "WEB_CREATIVE_ARCHIVE_PATH_INVALID");
                }
                // read consumes only the current entry, because ZipInputStream.read returns -1 at
                // the entry's end until getNextEntry moves on.
                files.put(entry.getName(), read(zip));
            }
        } catch (IOException e) {
            throw new WebCreativeException("archive", "WEB_CREATIVE_ARCHIVE_INVALID");
        }
        // Must equal an entry name exactly, with no leading slash, because names are stored as the
        // archive gives them.
        if (!files.containsKey(entrypoint)) {
            throw new WebCreativeException("entrypoint", "WEB_CREATIVE_ENTRYPOINT_MISSING");
        }
        return new CreativeBundle(entrypoint, files);
    }

    static byte[] read(ZipInputStream zip) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        for (int n; (n = zip.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /**
     * Serves the archive to the view, gives the creative the bridge and opens the entrypoint. The
     * network policy reaches the creative in its context; the host serves nothing beyond the
     * archive whatever it says.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public void attach(WebView view, CreativeBridge bridge, JSONObject networkPolicy) {
        WebSettings settings = view.getSettings();
        // JavaScript is needed for the creative to call the bridge. File and content access are
        // turned off.
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // Set before loadUrl, so even the entrypoint's own request goes through
        // shouldInterceptRequest.
        view.setWebViewClient(this);
        view.addJavascriptInterface(bridge, CreativeBridge.NAME);
        view.loadUrl(ORIGIN + entrypoint);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        // Any URL outside ORIGIN gets a null path and so a 404. The path's leading slash is cut to
        // match archive names, e.g. ORIGIN + img/a.png looks up img/a.png.
        String path = url.toString().startsWith(ORIGIN) ? url.getPath() : null;
        byte[] file = path == null ? null : files.get(path.substring(1));
        boolean found = file != null;
        // Every request gets a response from here, even a miss, which answers 404 as text/plain
        // with an empty body.
        return new WebResourceResponse(found ? mimeType(path) : "text/plain", "utf-8", found ? 200 : 404,
                found ? "OK" : "Not in the creative", null, new ByteArrayInputStream(found ? file : new byte[0]));
    }

    /**
     * Matches by extension, ignoring case. Locale.US keeps lower-casing the same in every device
     * locale. Anything unlisted, such as .svg or .json, is served as application/octet-stream.
     */
    static String mimeType(String path) {
        String name = path.toLowerCase(Locale.US);
        if (name.endsWith(".html") || name.endsWith(".htm")) return "text/html";
        if (name.endsWith(".js")) return "application/javascript";
        if (name.endsWith(".css")) return "text/css";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }
}
