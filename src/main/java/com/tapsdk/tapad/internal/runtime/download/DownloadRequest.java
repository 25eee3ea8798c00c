/*
 * Builds a download request from the engine's JSON and holds it for the download code. It carries
 * the mirror URLs, per-URL expiry, headers, target directory and name, resume and retry settings,
 * and the size and MD5 the result is checked against. Defaults fill every key that is absent.
 */
package com.tapsdk.tapad.internal.runtime.download;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What the engine asks to download, and the directory the file goes to. */
public final class DownloadRequest {
    /** Mirrors of one file, tried in order. */
    public final List<String> urls = new ArrayList<>();
    /** Epoch seconds by URL index; a URL without one never expires. */
    public final List<Long> urlExpireTimes = new ArrayList<>();
    /**
     * Maps a header name to its values, in the order the JSON listed them; a name given twice
     * keeps the later values.
     */
    public final Map<String, List<String>> headers = new LinkedHashMap<>();
    public String directory;
    public String fileName;
    /** A resumable download keeps a stable temp file and a segment checkpoint across runs. */
    public boolean resumable;
    /** Extra tries per URL after timeouts and I/O errors. */
    public int maxRetries;
    /** Size and MD5 the finished file must have; 0 and empty are not checked. */
    public long expectedSize;
    public String md5;
    public int connectTimeout = 15_000;
    public int readTimeout = 30_000;

    /**
     * Reads the engine's request in the keys BaseAdActivity.parseLandingPage reads: "urls" (or
     * one "url"), "url_expire_times", "file_name", "resumable", "max_retries", "headers" as
     * [{name, valueList}], and apk_size and apk_md5 from "android_download" or the top level.
     */
    public static DownloadRequest fromJson(JSONObject json, String directory) {
        DownloadRequest request = new DownloadRequest();
        request.directory = directory;
        JSONArray urls = json.optJSONArray("urls");
        // Without a "urls" array the single "url" key is read; a missing one yields an empty
        // string, which the loop below drops, leaving urls empty.
        if (urls == null) urls = new JSONArray().put(json.optString("url", ""));
        for (int i = 0; i < urls.length(); i++) {
            if (!urls.optString(i).isEmpty()) request.urls.add(urls.optString(i));
        }
        JSONArray expiries = json.optJSONArray("url_expire_times");
        for (int i = 0; expiries != null && i < expiries.length(); i++) {
            // A non-numeric entry becomes Long.MAX_VALUE, so that URL never expires.
            request.urlExpireTimes.add(expiries.optLong(i, Long.MAX_VALUE));
        }
        JSONArray headers = json.optJSONArray("headers");
        for (int i = 0; headers != null && i < headers.length(); i++) {
            JSONObject header = headers.optJSONObject(i);
            JSONArray values = header == null ? null : header.optJSONArray("valueList");
            // A header entry that is not an object, or that lacks a valueList array, is skipped.
            if (values == null) continue;
            List<String> list = new ArrayList<>();
            for (int v = 0; v < values.length(); v++) list.add(values.optString(v));
            request.headers.put(header.optString("name"), list);
        }
        request.fileName = json.optString("file_name", "");
        // A request is resumable unless the JSON says otherwise, and gets two retries per URL by
        // default.
        request.resumable = json.optBoolean("resumable", true);
        request.maxRetries = json.optInt("max_retries", 2);
        JSONObject download = json.optJSONObject("android_download");
        // Without an "android_download" object, apk_size and apk_md5 are read from the top level;
        // when absent they stay 0 and empty and are not checked.
        if (download == null) download = json;
        request.expectedSize = download.optLong("apk_size", 0L);
        request.md5 = download.optString("apk_md5", "");
        return request;
    }
}
