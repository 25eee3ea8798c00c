/*
 * Opens an HTTP connection for a URL with a Range and an If-Range value, consulting a cancel check
 * while it does.
 */
package com.tapsdk.tapad.internal.runtime.download;

import java.io.IOException;
import java.net.HttpURLConnection;

/** Opens a download connection with optional Range and If-Range headers (DownloadTask.openConnection). */
public interface UrlFetcher {
    HttpURLConnection openConnection(String url, String rangeHeader, String ifRange, CancelCheck cancel)
            throws IOException;
}
