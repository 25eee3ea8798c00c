/*
 * Runs one download request on a worker thread, trying the request's URLs in order and skipping
 * any whose expiry time has passed. For each URL it places the target, temp and ranges files in
 * one directory. It then tries a range transfer through RangeDownloader, or a single plain HTTP
 * request that may resume from the bytes already held. Stop and cancel flags are shared with the
 * transfer and checked between steps. Final state and the commit are settled under stateLock,
 * while progress and speed use progressLock and are throttled to one report per 200 ms.
 */
package com.tapsdk.tapad.internal.runtime.download;

import com.tapsdk.tapad.internal.network.utils.DefaultHostnameVerifier;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;

/**
 * 单个下载任务管理器
 * 封装了 URL 处理器的生命周期，包括 URL 切换时管理资源释放
 */
public final class DownloadTask implements Runnable {

    /**
     * Shared by every task, so each task gets a distinct serialId counting up from 1.
     */
    public static final AtomicLong idCounter = new AtomicLong();
    /**
     * Drawn once when the class loads and joined with a task's hex serial id to form the range
     * transfer's session key.
     */
    public static final String sessionId = UUID.randomUUID().toString();

    // 请求参数
    public final DownloadRequest request;
    /**
     * Index into request.urls of the URL being tried; a value equal to urls.size() means no URL
     * remains.
     */
    public final AtomicInteger urlIndex;
    /**
     * Non-null only while a range transfer's beginIfQualified call is in progress.
     */
    public volatile RangeDownloader transfer;

    // 状态管理
    public final AtomicLong downloadedBytes = new AtomicLong(0);
    /**
     * -1 means the full length is not known yet.
     */
    public volatile long totalLength = -1;

    // 控制标志
    public volatile Thread workerThread;

    // 下载监听器
    public DownloadListener listener;

    // 下载速度计算相关字段
    public long speedStartTime = 0;
    /**
     * Together with speedStartTime marks where the current speed window began, so speed covers
     * only bytes fetched since then.
     */
    public long speedStartBytes = 0;
    public volatile long speedBytesPerSecond = 0;
    /**
     * Time of the last listener report, used to send at most one report every 200 ms.
     */
    public long lastProgressTime = 0;

    /**
     * Guards the speed window fields and the report throttle.
     */
    public final Object progressLock = new Object();

    // 1: pending, 2: running, 3: interrupted, 4: completed, 5: failed, 6: paused
    public volatile int state = 1;
    /**
     * A cancel ends the run as interrupted (state 3), a stop as paused (state 6); both flags are
     * also handed to the range transfer and checked in openConnection.
     */
    public final AtomicBoolean cancelRequested = new AtomicBoolean(false);
    public final AtomicBoolean stopRequested = new AtomicBoolean(false);
    public final long serialId = idCounter.incrementAndGet();
    /**
     * For example serialId 26 gives ".1a".
     */
    public final String tempSuffix = "." + Long.toHexString(serialId);
    public File targetFile;
    public File tempFile;
    public File rangesFile;
    /**
     * Guards running, workerThread, the start and end state changes, and the commit, so a stop
     * cannot slip between the final checks and the rename.
     */
    public final Object stateLock = new Object();
    /**
     * Set while run is active, so a second concurrent call to run returns at once.
     */
    public boolean running = false;
    public boolean fallbackPending = false;
    public boolean aborted = false;
    public volatile int errorCode = 0;
    public volatile String errorMessage = null;
    /**
     * Lets the plain request path call onStarted at most once per task, across URLs and retries.
     */
    public final AtomicBoolean startNotified = new AtomicBoolean(false);

    public DownloadTask(DownloadRequest request) {
        this.request = request;
        this.urlIndex = new AtomicInteger();
    }

    /**
     * 找到可用的 URL 索引
     */
    public final int findAvailableUrl(int startIndex, int urlsLength) {
        // Returns the first index at or after startIndex whose expiry is still in the future; a
        // negative start counts as 0. With expiries [100, 500] at time 300 and start 0 the result
        // is 1; if every expiry has passed the result is urlsLength.
        int index = Math.max(0, startIndex);
        while (index < urlsLength) {
            // Expiry values are in seconds, so the millisecond clock is divided by 1000.
            long currentTime = System.currentTimeMillis() / 1000;
            // URLs without an expiry entry never expire
            long timeout = index < request.urlExpireTimes.size()
                    ? request.urlExpireTimes.get(index) : Long.MAX_VALUE;
            if (timeout > currentTime) {
                return index;
            }
            index++;
        }
        return urlsLength;
    }

    /**
     * Removes only the ranges file and its ".new" companion, not the temp data; does nothing
     * before prepareTargetFiles has set rangesFile.
     */
    public final void deletePartialFiles() {
        if (rangesFile != null) {
            if (rangesFile.exists()) {
                rangesFile.delete();
            }
            File committed = new File(rangesFile.getPath() + ".new");
            if (committed.exists()) {
                committed.delete();
            }
        }
    }

    public final boolean commitDownload() {
        // A nonzero result rejects the file: 1005 gets the MD5 message and any other nonzero code
        // the size message. Progress and partial files are then cleared so the next attempt starts
        // clean, and a failed clear replaces the error with 1006.
        int integrityErrorCode = DownloadFiles.verify(request, tempFile);
        if (integrityErrorCode != 0) {
            String message = integrityErrorCode == 1005
                    ? "MD5 verification failed" : "APK size verification failed";
            errorCode = integrityErrorCode;
            errorMessage = message;
            downloadedBytes.set(0);
            totalLength = -1;
            if (!clearPartialFile()) {
                errorCode = 1006;
                errorMessage = "Failed to remove invalid partial download";
            }
            return false;
        }
        synchronized (stateLock) {
            // A stop or cancel that arrived after the last byte still wins, and the temp file is
            // left in place.
            if (stopRequested.get() || cancelRequested.get()) {
                return false;
            }
            boolean ready;
            if (tempFile.renameTo(targetFile)) {
                ready = true;
            } else if (DownloadFiles.copyFile(tempFile, targetFile)) {
                // Fall back to copying when the rename fails
                tempFile.delete();
                ready = true;
            } else {
                ready = false;
            }
            if (!ready) {
                errorCode = 1006;
                errorMessage = "Failed to commit downloaded file";
                return false;
            }
            // Range state is dropped only after the target file exists, so a failed commit can
            // still resume.
            deletePartialFiles();
            state = 4;
            return true;
        }
    }

    public final void prepareTargetFiles() throws IOException {
        // Uses request.directory when it is set, otherwise the folder of an earlier temp file;
        // with neither it throws.
        File targetDir = request.directory != null && !request.directory.isEmpty()
            ? new File(request.directory)
            : (tempFile != null ? tempFile.getParentFile() : null);
        if (targetDir == null) {
            throw new IllegalStateException("Target directory not set");
        }
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            throw new IOException("Unable to create target directory");
        }
        // Canonical paths let the parent check below reject names that leave the directory, so a
        // name like "../x.apk" resolves elsewhere and throws.
        targetDir = targetDir.getCanonicalFile();

        String filename = request.fileName;
        if (filename == null || filename.isEmpty()) {
            filename = DownloadFiles.fileNameFromUrl(request.urls.isEmpty() ? null : request.urls.get(0));
        }
        targetFile = new File(targetDir, filename).getCanonicalFile();
        // Resumable requests use a fixed "name.tmp" that a later task can pick up again; others
        // add the task's suffix, as in "app.apk.1a.tmp", so tasks do not share a temp file.
        tempFile = new File(targetDir, request.resumable ? filename + ".tmp" : filename + tempSuffix + ".tmp")
                .getCanonicalFile();
        rangesFile = new File(targetDir, tempFile.getName() + ".ranges").getCanonicalFile();
        if (!targetDir.equals(targetFile.getParentFile())
                || !targetDir.equals(tempFile.getParentFile())
                || !targetDir.equals(rangesFile.getParentFile())) {
            throw new IOException("Unsafe target file name");
        }

        // When saved range state exists the range transfer tracks its own progress, so the plain
        // count starts at 0; without it the temp file's length becomes the resume offset.
        if (request.resumable && tempFile.exists()) {
            boolean hasRanges = rangesFile != null && (rangesFile.isFile()
                    || new File(rangesFile.getPath() + ".new").isFile());
            downloadedBytes.set(hasRanges ? 0 : tempFile.length());
        } else {
            // Non-resumable requests always start from an empty temp file, and failing to clear it
            // aborts the attempt.
            downloadedBytes.set(0);
            if (!clearPartialFile()) {
                throw new IllegalStateException("Unable to clear non-resumable partial download");
            }
        }
    }

    public final boolean resetProgress() {
        // Used before switching to another URL or retrying a non-resumable request, so bytes from
        // one source are never joined to another's. Returns false with error 1006 when the temp
        // file can neither be deleted nor truncated.
        downloadedBytes.set(0);
        totalLength = -1;
        speedBytesPerSecond = 0;
        speedStartTime = 0;
        speedStartBytes = 0;
        lastProgressTime = 0;
        if (!clearPartialFile()) {
            errorCode = 1006;
            errorMessage = "Failed to reset partial download before mirror fallback";
            return false;
        }
        return true;
    }

    @Override
    public final void run() {
        boolean success = false;
        boolean stopped = false;
        boolean canceled = false;
        boolean allFailed = false;
        boolean clearPartial = false;
        synchronized (stateLock) {
            // Does nothing if a stop already arrived or another thread is running this task.
            if (stopRequested.get() || running) {
                return;
            }
            running = true;
            workerThread = Thread.currentThread();
            state = 2;
        }

        final int urlsLength = request.urls.size();
        int nextIndex = 0;

        while (!success && urlIndex.get() < urlsLength
            && !stopRequested.get() && !cancelRequested.get()) {
            int currentIndex = urlIndex.get();
            nextIndex = findAvailableUrl(currentIndex, urlsLength);
            
            // The current URL has expired, so the loop moves forward and drops the progress made
            // on the earlier one.
            if (nextIndex != currentIndex) {
                urlIndex.set(nextIndex);
                if (!resetProgress()) {
                    urlIndex.set(urlsLength);
                    break;
                }
            }

            // No unexpired URL is left.
            if (nextIndex >= urlsLength) {
                urlIndex.set(urlsLength);
                break;
            }

            urlIndex.set(nextIndex);
            String url = request.urls.get(nextIndex);

            // The attempt counter is checked after each failure; with maxRetries 2 one URL gets
            // three downloadFromUrl calls. Only timeout (1008), I/O (1006) and unexpected (1099)
            // errors retry. A resumable request keeps its partial data between tries, and a failed
            // reset ends the retries.
            int urlAttempts = 0;
            do {
                try {
                    success = this.downloadFromUrl(url);
                } catch (Exception ignored) {
                }
            } while (!success && !stopRequested.get() && !cancelRequested.get()
                    && urlAttempts++ < request.maxRetries
                    && (errorCode == 1008 || errorCode == 1006 || errorCode == 1099)
                    && (request.resumable || resetProgress()));

            // After the retries fail, moves to the next unexpired URL and resets progress only
            // when such a URL exists.
            if (!success && !stopRequested.get() && !cancelRequested.get()) {
                nextIndex++;
                nextIndex = findAvailableUrl(nextIndex, urlsLength);
                urlIndex.set(nextIndex);
                if (nextIndex < urlsLength && !resetProgress()) {
                    urlIndex.set(urlsLength);
                    break;
                }
            } else if (cancelRequested.get()) {
                break;
            }
        }

        // State is settled in priority order: stop gives paused (6), success gives completed (4),
        // failure without cancel gives failed (5), and otherwise interrupted (3). A failure clears
        // partial data when other URLs existed or the request is not resumable, so a single-URL
        // resumable download keeps its bytes.
        synchronized (stateLock) {
            running = false;
            workerThread = null;
            if (stopRequested.get()) {
                aborted = false;
                clearPartial = !request.resumable;
                state = 6;
                stopped = true;
            } else if (success) {
                fallbackPending = false;
                cancelRequested.set(false);
                state = 4;
            } else if (!cancelRequested.get()) {
                state = 5;
                allFailed = true;
                clearPartial = urlsLength > 1 || !request.resumable;
            } else {
                state = 3;
                aborted = true;
                canceled = true;
            }
        }
        // Runs after the lock is released; its result is not checked here.
        if (clearPartial) resetProgress();

        // Exactly one listener callback is chosen, and callbacks run after stateLock is released.
        if (success) {
            if (listener != null) {
                listener.onComplete(this, targetFile);
            }
        } else if (canceled) {
            if (listener != null) {
                listener.onInterrupted(this);
            }
        } else if (allFailed) {
            // Falls back to 1099 and "All URLs failed" when no attempt recorded an error.
            int code = errorCode != 0 ? errorCode : 1099;
            String message = errorMessage != null ? errorMessage : "All URLs failed";
            if (listener != null) {
                DownloadEntry entry = listener.manager.findEntry(listener.taskKey);
                // Reports the failure only while the manager's entry for this key still holds this
                // task, so a replaced task stays silent.
                if (entry != null && entry.task == this) {
                    listener.manager.onEntryFailed(entry, code, message);
                }
            }
        } else if (stopped && listener != null) {
            listener.onStopped(this);
        }
    }

    public final void resetSpeedWindow(long bytes) {
        // Starts a new speed window at the given byte count and resets the throttle, so the next
        // report goes out at once.
        synchronized (progressLock) {
            speedStartTime = System.currentTimeMillis();
            speedStartBytes = bytes;
            lastProgressTime = 0;
            speedBytesPerSecond = 0;
        }
    }

    public final boolean clearPartialFile() {
        // Returns true when no temp file exists. If deletion fails, truncating to zero still keeps
        // stale bytes from being resumed.
        deletePartialFiles();
        if (tempFile == null || !tempFile.exists()) {
            return true;
        }
        if (tempFile.delete()) {
            return true;
        }
        try (RandomAccessFile raf = new RandomAccessFile(tempFile, "rw")) {
            raf.setLength(0L);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean downloadFromUrl(final String urlString) {
        // Makes one attempt against one URL and returns true only once commitDownload succeeds.
        // Errors become codes: timeouts 1008, other I/O 1006, anything else 1099, and HTTP or
        // header mismatches 1007.
        HttpURLConnection connection = null;
        InputStream in = null;
        RandomAccessFile raf = null;
        try {
            this.prepareTargetFiles();
            long start = downloadedBytes.get();

            // Fresh downloads and downloads with saved range state go through the range transfer
            boolean useRangeTransfer = start == 0
                    || (rangesFile != null
                    && (rangesFile.isFile() || new File(rangesFile.getPath() + ".new").isFile()));
            if (useRangeTransfer) {
                // The same hex serial id doubles as the resource key and as part of the session
                // key.
                String resourceKey = Long.toHexString(serialId);
                RangeDownloader rangeTransfer = new RangeDownloader(
                        request,
                        urlString,
                        tempFile,
                        rangesFile,
                        cancelRequested,
                        stopRequested,
                        this::openConnection,
                        new ProgressBridge(this),
                        sessionId + ":" + resourceKey,
                        resourceKey
                );
                // The transfer is published only while it runs and is cleared even if
                // beginIfQualified throws.
                transfer = rangeTransfer;
                DownloadResult transferResult;
                try {
                    transferResult = rangeTransfer.beginIfQualified();
                } finally {
                    transfer = null;
                }
                // 1: completed, 3: interrupted, 4: failed with an error; otherwise fall back to a plain request
                if (transferResult.status == 1) {
                    downloadedBytes.set(transferResult.length);
                    totalLength = transferResult.length;
                    return commitDownload();
                }
                if (transferResult.status == 3) {
                    return false;
                }
                if (transferResult.status == 4) {
                    errorCode = transferResult.errorCode;
                    errorMessage = transferResult.errorMessage;
                    return false;
                }
                // Any other status discards the range state and restarts from byte 0 with a plain
                // request.
                rangeTransfer.resetResumeState();
                start = 0;
                downloadedBytes.set(0);
                totalLength = -1;
            }

            // For example a resume offset of 1000 sends "bytes=1000-".
            final String partialRange = start > 0 ? "bytes=" + start + "-" : null;
            connection = openConnection(urlString, partialRange, null,
                    conn -> !cancelRequested.get() && !stopRequested.get());

            // The check also covers a stop that arrived while the connection was opening.
            if (cancelRequested.get() || stopRequested.get()) {
                return false;
            }

            final int statusCode = connection.getResponseCode();
            if (listener != null && startNotified.compareAndSet(false, true)) {
                listener.onStarted(this);
            }
            // Compressed bodies are rejected because stored byte offsets and sizes must match the
            // bytes on the wire.
            if (!RangeDownloader.isIdentityEncoding(connection)) {
                errorCode = 1007;
                errorMessage = "Download response used content encoding";
                return false;
            }
            // A 200 response carries the whole body even when a range was asked for, so the offset
            // goes back to 0.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                downloadedBytes.set(0);
                String lengthText = connection.getHeaderField("Content-Length");
                long declaredLength = -1L;
                if (lengthText != null && !lengthText.trim().isEmpty()) {
                    try {
                        declaredLength = Long.parseLong(lengthText.trim());
                    } catch (NumberFormatException ignored) {
                    }
                }
                // A missing or unparsable Content-Length leaves the length unknown (-1).
                totalLength = declaredLength;
            } else if (statusCode == HttpURLConnection.HTTP_PARTIAL) {
                ContentRange range = RangeDownloader.parseContentRange(connection.getHeaderField("Content-Range"));
                // The resumed part must start at the requested offset and reach the end: with
                // start 1000, "bytes 1000-4999/5000" passes, and a positive Content-Length must
                // then be 4000.
                if (range == null || range.start != start
                        || range.total != range.end + 1) {
                    errorCode = 1007;
                    errorMessage = "Mismatched Content-Range for resumed transfer";
                    return false;
                }
                totalLength = range.total;
                String lengthText = connection.getHeaderField("Content-Length");
                long declaredLength = -1L;
                if (lengthText != null && !lengthText.trim().isEmpty()) {
                    try {
                        declaredLength = Long.parseLong(lengthText.trim());
                    } catch (NumberFormatException ignored) {
                    }
                }
                if (declaredLength > 0L && declaredLength != totalLength - start) {
                    errorCode = 1007;
                    errorMessage = "Mismatched Content-Length for resumed transfer";
                    return false;
                }
            } else {
                errorCode = 1007;
                errorMessage = "HTTP error: " + statusCode;
                return false;
            }
            // The request's expected size is used when the server gave no usable length.
            if (totalLength <= 0 && request.expectedSize > 0) {
                totalLength = request.expectedSize;
            }
            in = connection.getInputStream();
            raf = new RandomAccessFile(tempFile, "rw");
            // A full response truncates the temp file; a partial one writes on from the current
            // count.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                raf.setLength(0);
                raf.seek(0);
            } else {
                raf.seek(downloadedBytes.get());
            }

            byte[] buffer = new byte[8192];
            int n;
            
            // The speed window starts at the current offset so resumed bytes do not inflate the
            // speed.
            resetSpeedWindow(downloadedBytes.get());

            while ((n = in.read(buffer)) != -1) {
                // Returning here leaves the written bytes in the temp file for a later resume; the
                // finally block closes the streams.
                if (stopRequested.get()) {
                    return false;
                }
                if (cancelRequested.get()) {
                    return false;
                }

                raf.write(buffer, 0, n);
                updateProgress(n);
            }
            // Closed before the length check and commit, which verify and rename the temp file.
            raf.close();
            raf = null;
            // A body shorter than the known length is treated as an I/O error (1006), so the run
            // loop will retry it.
            if (totalLength > 0 && downloadedBytes.get() != totalLength) {
                errorCode = 1006;
                errorMessage = "Download ended before the declared representation length";
                return false;
            }
            return commitDownload();
        } catch (SocketTimeoutException e) {
            errorCode = 1008;
            errorMessage = e.getMessage();
            return false;
        } catch (IOException e) {
            errorCode = 1006;
            errorMessage = e.getMessage();
            return false;
        } catch (Exception e) {
            errorCode = 1099;
            errorMessage = e.getMessage();
            return false;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception ignored) {}
            try {
                if (raf != null) raf.close();
            } catch (Exception ignored) {}
            try {
                if (connection != null) connection.disconnect();
            } catch (Exception ignored) {}
        }
    }

    public final void updateProgress(long n) {
        // Adds the chunk to the running total and reports the new total.
        reportProgress(downloadedBytes.addAndGet(n));
    }

    /** Reports the bytes held now without adding any, e.g. what a resumed plan already has. */
    public final void reportProgress(long current) {
        // Speed is bytes since the window start times 1000 divided by elapsed ms: 500000 bytes
        // over 2000 ms gives 250000 bytes per second. Progress is capped at 1 and is 0 while the
        // length is unknown.
        long now = System.currentTimeMillis();
        synchronized (progressLock) {
            if (now - lastProgressTime < 200) {
                return;
            }
            lastProgressTime = now;

            long timeDiff = now - speedStartTime;
            if (timeDiff > 0) {
                long bytesDiff = Math.max(0L, current - speedStartBytes);
                speedBytesPerSecond = (bytesDiff * 1000) / timeDiff;
            }

            float progress = totalLength > 0 ? Math.min(1F, (float) current / totalLength) : 0;
            if (listener != null) {
                listener.onProgress(this, progress, current, totalLength, speedBytesPerSecond);
            }
        }
    }

    public final HttpURLConnection openConnection(String requestUrl, String rangeHeader,
            String ifRange, CancelCheck cancel) throws IOException {
        // Follows at most 10 redirects by hand so each hop is checked: only http or https, no URL
        // visited twice, and no move from https to http. Caller headers are copied except Range,
        // If-Range and Accept-Encoding, which this method sets itself. Returns the first
        // non-redirect response, already connected.
        URL url = new URL(requestUrl);
        HttpURLConnection connection;
        Set<String> redirects = new HashSet<String>();
        int redirectCount = 0;
        while (true) {
            if (cancelRequested.get() || stopRequested.get()) {
                throw new IOException("Download interrupted");
            }
            String scheme = url.getProtocol();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                throw new ProtocolException("Unsupported download URL scheme: " + scheme);
            }
            // For example A to B and back to A throws on the third hop.
            if (!redirects.add(url.toExternalForm())) {
                throw new ProtocolException("Download redirect loop");
            }
            connection = (HttpURLConnection) url.openConnection();
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection)
                        .setHostnameVerifier(DefaultHostnameVerifier.INSTANCE);
            }
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(request.connectTimeout);
            connection.setReadTimeout(request.readTimeout);
            Map<String, List<String>> headers = request.headers;
            if (headers != null) {
                for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                    String key = entry.getKey();
                    if (key != null && ("Range".equalsIgnoreCase(key)
                            || "If-Range".equalsIgnoreCase(key)
                            || "Accept-Encoding".equalsIgnoreCase(key))) {
                        continue;
                    }
                    for (String value : entry.getValue()) {
                        connection.addRequestProperty(entry.getKey(), value);
                    }
                }
            }
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (rangeHeader != null && !rangeHeader.isEmpty()) {
                connection.setRequestProperty("Range", rangeHeader);
            }
            if (ifRange != null && !ifRange.isEmpty()) {
                connection.setRequestProperty("If-Range", ifRange);
            }
            // The caller's check runs before every connect, including each redirect hop.
            if (!cancel.canProceed(connection)) {
                connection.disconnect();
                throw new IOException("Download interrupted");
            }
            connection.connect();
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_MOVED_PERM
                    && status != HttpURLConnection.HTTP_MOVED_TEMP
                    && status != HttpURLConnection.HTTP_SEE_OTHER
                    && status != 307 && status != 308) {
                return connection;
            }
            String location = connection.getHeaderField("Location");
            // The redirect body is closed before disconnecting.
            try {
                connection.getInputStream().close();
            } catch (Exception ignored) {
            }
            connection.disconnect();
            // The count is raised before the check, so the eleventh redirect throws.
            if (++redirectCount > 10) {
                throw new ProtocolException("Too many redirects: " + redirectCount);
            }
            if (location == null || location.isEmpty()) {
                throw new IOException("Redirect without Location header");
            }
            // A relative Location is resolved against the current URL.
            URL resolved = new URL(url, location);
            String nextScheme = resolved.getProtocol();
            if (!"http".equalsIgnoreCase(nextScheme) && !"https".equalsIgnoreCase(nextScheme)) {
                throw new ProtocolException("Unsupported download redirect scheme: " + nextScheme);
            }
            if ("https".equalsIgnoreCase(url.getProtocol()) && !"https".equalsIgnoreCase(nextScheme)) {
                throw new ProtocolException("Download redirect downgraded transport security");
            }
            url = resolved;
        }
    }

}
