/*
 * Downloads one HTTP resource as several parallel byte ranges into a preallocated part file, with
 * an optional resumable checkpoint. beginIfQualified first probes with a one-byte range request.
 * It then picks a segment count from the length, builds or resumes a SegmentPlan, saves a
 * checkpoint and sizes the part file. Finally downloadSegments runs one SegmentWorker per
 * unfinished segment on a fixed pool and maps the outcome to a status code. The aborted,
 * fallbackRequested and failure flags are set by abortWithFailure or by interrupted waits, and are
 * read only after every worker thread has ended. Checkpoint writes are serialized on
 * checkpointLock and go through a ".new" file that is then renamed.
 */
package com.tapsdk.tapad.internal.runtime.download;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Result status codes: 1 completed (or segmented probe), 2 fall back to a single stream,
 * 3 stopped by pause/cancel, 4 failed.
 */
public final class RangeDownloader {
    /**
     * Bounds on parallel ranges; MIN_SEGMENTS is also the count chosen for the smallest eligible
     * sizes.
     */
    private static final int MIN_SEGMENTS = 2;
    private static final int MAX_SEGMENTS = 5;
    /**
     * Lengths below 2 MiB or above 2 GiB get a segment count of 1, which beginIfQualified turns
     * into a single-stream fallback.
     */
    private static final long MIN_SEGMENTED_LENGTH = 2L * 1024L * 1024L;
    private static final long MAX_SEGMENTED_LENGTH = 2L * 1024L * 1024L * 1024L;
    /**
     * Every checkpoint starts with these two ints; newSegmentPlan ignores a file whose leading
     * values differ, so a different layout is discarded rather than misread.
     */
    private static final int CHECKPOINT_MAGIC = 0x44524731;
    private static final int CHECKPOINT_VERSION = 2;

    public final DownloadRequest settings;
    public final String url;
    public final File partFile;
    public final File checkpointFile;
    /**
     * Caller-owned flags that are only read here; isStopRequested combines them with the internal
     * aborted flag.
     */
    public final AtomicBoolean cancelRequested;
    public final AtomicBoolean stopRequested;
    public final UrlFetcher client;
    public final ProgressBridge progress;
    public final String fallbackValidator;
    public final String threadNamePrefix;
    /**
     * Set by abortWithFailure and by interrupted waits in downloadSegments; it makes
     * isStopRequested true but alone never yields status 3.
     */
    public final AtomicBoolean aborted = new AtomicBoolean(false);
    /**
     * Read only after all workers finish; downloadSegments then returns status 2 unless a cancel
     * or stop was requested.
     */
    public final AtomicBoolean fallbackRequested = new AtomicBoolean(false);
    /**
     * compareAndSet keeps the first recorded failure, so later errors never overwrite the root
     * cause.
     */
    public final AtomicReference<DownloadFailure> failure = new AtomicReference<>();
    public final Object checkpointLock = new Object();
    /**
     * Non-null only while beginIfQualified is inside downloadSegments; the finally block clears it
     * even on an exception.
     */
    public volatile SegmentPlan activePlan;
    public volatile Thread probeThread;
    /**
     * Replaced as a whole array rather than mutated, and volatile, so interruptWorkers on any
     * thread iterates a consistent snapshot; it is empty outside downloadSegments.
     */
    public volatile SegmentWorker[] workers = new SegmentWorker[0];

    public RangeDownloader(DownloadRequest settings, String url, File partFile, File checkpointFile, AtomicBoolean cancelRequested,
                    AtomicBoolean stopRequested, UrlFetcher client, ProgressBridge progress,
                    String fallbackValidator, String threadNamePrefix) {
        this.settings = settings;
        this.url = url;
        this.partFile = partFile;
        this.checkpointFile = checkpointFile;
        this.cancelRequested = cancelRequested;
        this.stopRequested = stopRequested;
        this.client = client;
        this.progress = progress;
        this.fallbackValidator = fallbackValidator;
        this.threadNamePrefix = threadNamePrefix;
    }

    /**
     * Records the failure only if none exists yet and substitutes a default text for a null or
     * empty message. It then raises aborted and interrupts every worker except the calling thread,
     * so a worker reporting its own error is not interrupted.
     */
    public static void abortWithFailure(RangeDownloader downloader, int code, String message, boolean fallback) {
        downloader.failure.compareAndSet(null, new DownloadFailure(code,
                message == null || message.isEmpty() ? "Segmented transfer failed" : message));
        if (fallback) {
            downloader.fallbackRequested.set(true);
        }
        downloader.aborted.set(true);
        downloader.interruptWorkers(Thread.currentThread());
    }

    /**
     * Status 2 is returned when the probe is unusable, the size does not qualify, or building the
     * plan, checkpoint or part file throws. Status 3 is returned when a stop is seen before work
     * starts; otherwise the result comes from downloadSegments.
     */
    public DownloadResult beginIfQualified() {
        ProbeResult probe = probeResource();
        if (probe.status == 2) {
            return new DownloadResult(2, probe.length, 0, null);
        }
        if (probe.status == 3 || isStopRequested()) {
            return new DownloadResult(3, probe.length, 0, null);
        }
        int segmentCount = segmentCountFor(probe);
        // For example, a 1 MiB resource yields a count of 1 and falls back to a single stream.
        if (segmentCount <= 1) return new DownloadResult(2, probe.length, 0, null);

        SegmentPlan plan;
        try {
            plan = newSegmentPlan(probe, segmentCount);
            saveCheckpoint(plan);
            preallocate(plan.totalLength);
        } catch (IOException exception) {
            // Any IOException here, including a hashing, checkpoint-write or preallocation
            // failure, degrades to a single stream instead of failing the download.
            return new DownloadResult(2, probe.length, 0, null);
        }
        if (isStopRequested()) {
            return new DownloadResult(3, plan.totalLength, 0, null);
        }
        activePlan = plan;
        try {
            long downloadedBytes = 0L;
            // Resumed segments may already hold bytes, so progress starts from their sum; segments
            // with 1,000 and 500 bytes done start the task at 1,500.
            for (Segment segment : plan.segments) downloadedBytes += segment.downloaded.get();
            DownloadTask task = progress.task;
            task.downloadedBytes.set(downloadedBytes);
            task.totalLength = plan.totalLength;
            task.reportProgress(downloadedBytes);
            return downloadSegments(plan, probe.url);
        } finally {
            activePlan = null;
        }
    }

    public boolean isStopRequested() {
        return aborted.get() || cancelRequested.get() || stopRequested.get();
    }

    /**
     * An empty previous validator means nothing to compare, so the result is false. A quoted value
     * is compared against ETag, anything else against Last-Modified. A missing or blank current
     * header counts as unchanged, while one over 1024 characters counts as changed; for example, a
     * stored "\"v1\"" against ETag "\"v2\"" returns true.
     */
    public static boolean validatorChanged(HttpURLConnection connection, String lastValidator) {
        if (lastValidator.isEmpty()) return false;

        boolean strong = lastValidator.length() >= 2
                && lastValidator.charAt(0) == '"'
                && lastValidator.charAt(lastValidator.length() - 1) == '"';
        String currentValidator = connection.getHeaderField(strong ? "ETag" : "Last-Modified");
        if (currentValidator == null) currentValidator = "";
        else currentValidator = currentValidator.trim();
        return !currentValidator.isEmpty()
                && (currentValidator.length() > 1024
                || !lastValidator.equals(currentValidator));
    }

    public static String errorMessageOrDefault(String value) {
        return value == null || value.isEmpty() ? "Segmented transfer failed" : value;
    }

    public static void closeQuietly(InputStream stream) {
        if (stream == null) return;

        try {
            stream.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * A strong, quoted ETag of up to 1024 characters wins. A weak W/"..." tag does not start with
     * a quote, so Last-Modified is used instead, and an empty string means no validator at all.
     */
    public static String getValidator(HttpURLConnection connection) {
        String etag = boundedHeader(connection.getHeaderField("ETag"), 1024);
        if (etag.length() >= 2 && etag.charAt(0) == '"'
                && etag.charAt(etag.length() - 1) == '"') return etag;

        return boundedHeader(connection.getHeaderField("Last-Modified"), 1024);
    }

    private static String boundedHeader(String value, int maxLength) {
        if (value == null) value = "";
        else value = value.trim();
        // Over-long values become empty rather than truncated, so an oversize header behaves as if
        // absent.
        return value.length() <= maxLength ? value : "";
    }

    /**
     * Returns status 1 only when all of these hold: the reply is 206, the encoding is identity,
     * Content-Range is exactly bytes 0-0 of a positive total, Content-Length is absent or 1, and
     * the body is exactly one byte. A 200 reply means the server ignored Range, and its
     * Content-Length is kept for the caller.
     */
    public ProbeResult probeResource() {
        // Records the thread doing the probe; the finally block clears it on every exit path.
        probeThread = Thread.currentThread();
        HttpURLConnection connection = null;
        InputStream stream = null;
        try {
            connection = client.openConnection(
                    url, "bytes=0-0", null, ignored -> !isStopRequested());
            if (isStopRequested()) return probeStopped();
            int statusCode = connection.getResponseCode();
            DownloadTask task = progress.task;
            // The start is reported at most once per task, even across repeated probes.
            if (task.listener != null && task.startNotified.compareAndSet(false, true)) {
                task.listener.onStarted(task);
            }
            if (statusCode == 200) {
                return new ProbeResult(2, url, "",
                        parseContentLength(connection));
            }
            if (statusCode != 206) {
                return new ProbeResult(2, url, "", -1L);
            }
            if (!isIdentityEncoding(connection)) {
                return new ProbeResult(2, url, "", -1L);
            }

            ContentRange range = parseContentRange(connection.getHeaderField("Content-Range"));
            // For example, "bytes 0-0/1048576" passes, while "bytes 0-99/1048576" or a missing
            // header falls back.
            if (range == null || range.start != 0 || range.end != 0 || range.total <= 0) {
                return new ProbeResult(2, url, "", -1L);
            }
            long advertisedLength = parseContentLength(connection);
            // A missing, zero or unparseable Content-Length becomes -1 and is accepted; any value
            // other than 1 falls back but still reports the total.
            if (advertisedLength > 0 && advertisedLength != 1) {
                return new ProbeResult(2, url, "", range.total);
            }
            stream = connection.getInputStream();
            // A usable range probe returns exactly one byte
            if (stream.read() < 0 || stream.read() != -1) {
                return new ProbeResult(2, url, "", range.total);
            }
            // The connection's final URL, after any redirects, is what beginIfQualified hands to
            // the segment workers.
            String effectiveUrl = connection.getURL() == null ? url : connection.getURL().toExternalForm();
            return new ProbeResult(1, effectiveUrl, getValidator(connection), range.total);
        } catch (SocketTimeoutException exception) {
            return probeStopped();
        } catch (IOException | RuntimeException exception) {
            return probeStopped();
        } finally {
            closeQuietly(stream);
            if (connection != null) connection.disconnect();
            probeThread = null;
        }
    }

    /**
     * Only the caller's cancel or stop flags produce 3, so an internal abort during the probe
     * still allows a single-stream fallback.
     */
    public ProbeResult probeStopped() {
        if (cancelRequested.get() || stopRequested.get()) {
            return new ProbeResult(3, url, "", -1L);
        }
        return new ProbeResult(2, url, "", -1L);
    }

    public static long parseContentLength(HttpURLConnection connection) {
        String raw = connection.getHeaderField("Content-Length");
        if (raw == null) raw = "";
        else raw = raw.trim();
        if (raw.isEmpty()) return -1L;
        try {
            long length = Long.parseLong(raw);
            // Zero, negative and non-numeric values all map to -1, meaning unknown length.
            return length > 0 ? length : -1L;
        } catch (NumberFormatException ignored) {
            return -1L;
        }
    }

    /**
     * Accepts "bytes start-end/total", case-insensitive on the unit, with start >= 0, end >= start
     * and total > end. For example, "bytes 5-9/20" gives (5, 9, 20), while an unknown total "*"
     * fails to parse and gives null.
     */
    public static ContentRange parseContentRange(String header) {
        if (header == null) return null;
        String value = header.trim();
        if (value.length() < 10 || !value.regionMatches(true, 0, "bytes ", 0, 6)) return null;
        int dash = value.indexOf('-', 6);
        int slash = value.indexOf('/', dash + 1);
        // The dash must follow at least one start character, the slash at least one end character,
        // and something must follow the slash.
        if (dash <= 6 || slash <= dash + 1 || slash >= value.length() - 1) return null;
        try {
            long start = Long.parseLong(value.substring(6, dash).trim());
            long end = Long.parseLong(value.substring(dash + 1, slash).trim());
            long total = Long.parseLong(value.substring(slash + 1).trim());
            return start >= 0 && end >= start && total > end ? new ContentRange(start, end, total) : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    public static boolean isIdentityEncoding(HttpURLConnection connection) {
        String encoding = connection.getHeaderField("Content-Encoding");
        if (encoding == null) encoding = "";
        else encoding = encoding.trim();
        // Only a missing or "identity" encoding passes, so the byte offsets requested match the
        // bytes stored on disk.
        return encoding.isEmpty() || "identity".equalsIgnoreCase(encoding);
    }

    // Number of parallel segments grows with size, but never exceeds one per MiB
    private int segmentCountFor(ProbeResult probe) {
        long length = probe.length;
        if (length < MIN_SEGMENTED_LENGTH || length > MAX_SEGMENTED_LENGTH) return 1;

        // For example, 30 MiB gives the 3 tier and a cap of min(5, 30) = 3, so 3 segments; 3 MiB
        // gives 2.
        int sizeBasedSegments = length < 5L * 1024L * 1024L ? MIN_SEGMENTS
                : length < 50L * 1024L * 1024L ? 3
                : length < 100L * 1024L * 1024L ? 4 : MAX_SEGMENTS;
        // Integer division floors the MiB count, so 2.5 MiB gives a cap of 2.
        int connectionCap = (int) Math.min(MAX_SEGMENTS, Math.max(1L, length / (1024L * 1024L)));
        return Math.max(1, Math.min(sizeBasedSegments, connectionCap));
    }

    /**
     * A checkpoint is resumed only when all of these match: resumable setting, magic, version, a
     * hash of the requested URL, total length, validator, segment count, and the fallback
     * validator when no validator exists. The segments must also tile 0..total-1 with no trailing
     * bytes, and the part file must already have the full length. Any mismatch or read error
     * resets both files and builds a fresh even split. Reads must follow saveCheckpoint's write
     * order exactly.
     */
    public SegmentPlan newSegmentPlan(ProbeResult probe, int segmentCount) throws IOException {
        String bindingHash = bindingHash(url);
        String validator = probe.validator;
        SegmentPlan resumed = null;
        if (settings.resumable) {
            long totalLength = probe.length;
            if (checkpointFile.isFile()) {
                try (DataInputStream input = new DataInputStream(new FileInputStream(checkpointFile))) {
                    if (input.readInt() == CHECKPOINT_MAGIC
                            && input.readInt() == CHECKPOINT_VERSION
                            && bindingHash.equals(input.readUTF())) {
                        String checkpointFallback = input.readUTF();
                        // Short-circuiting stops reading at the first mismatch; that is harmless
                        // because the file is then abandoned.
                        if (input.readLong() == totalLength && validator.equals(input.readUTF())
                                && (!validator.isEmpty() || fallbackValidator.equals(checkpointFallback))) {
                            int storedSegments = input.readInt();
                            if (storedSegments == segmentCount && storedSegments > 1
                                    && storedSegments <= MAX_SEGMENTS) {
                                ArrayList<Segment> segments = new ArrayList<>(storedSegments);
                                long expectedStart = 0;
                                for (int i = 0; i < storedSegments; i++) {
                                    long start = input.readLong();
                                    long end = input.readLong();
                                    long downloaded = input.readLong();
                                    // Each segment must begin right after the previous one, stay
                                    // inside the total, and claim no more bytes than its own
                                    // length.
                                    if (start != expectedStart || end < start || end >= totalLength
                                            || downloaded < 0 || downloaded > end - start + 1) {
                                        throw new IOException("Invalid segment checkpoint");
                                    }
                                    segments.add(new Segment(start, end, downloaded));
                                    expectedStart = end + 1;
                                }
                                // The segments must end exactly at the total, and any extra byte
                                // marks the file as corrupt.
                                if (expectedStart != totalLength || input.read() != -1) {
                                    throw new IOException("Invalid segment checkpoint");
                                }
                                resumed = new SegmentPlan(bindingHash, fallbackValidator,
                                        totalLength, validator, segments);
                            }
                        }
                    }
                } catch (IOException | RuntimeException ignored) {
                }
            }
        }
        // A resumed plan is trusted only if the part file still exists at the full length, since
        // its counters describe bytes in that file.
        if (resumed != null && partFile.isFile() && partFile.length() == probe.length) return resumed;
        // Reaching here with a checkpoint present means it was stale, so the checkpoint and the
        // part data are wiped before a fresh plan.
        resetResumeState();

        ArrayList<Segment> segments = new ArrayList<>(segmentCount);
        // The remainder goes one byte each to the first segments; 10 bytes in 3 segments gives
        // [0-3], [4-6] and [7-9].
        long base = probe.length / segmentCount;
        long remainder = probe.length % segmentCount;
        long start = 0;
        for (int i = 0; i < segmentCount; i++) {
            long size = base + (i < remainder ? 1 : 0);
            long end = start + size - 1;
            segments.add(new Segment(start, end, 0));
            start = end + 1;
        }
        return new SegmentPlan(bindingHash, fallbackValidator, probe.length, validator, segments);
    }

    /**
     * Skips the caller and any worker whose thread field is still null.
     */
    public void interruptWorkers(Thread callingThread) {
        for (SegmentWorker worker : workers) {
            Thread workerThread = worker.thread;
            if (workerThread != null && workerThread != callingThread) workerThread.interrupt();
        }
    }

    /**
     * Only unfinished segments get a worker, and the pool is sized to run all of them at once.
     * Futures are awaited in order, then the pool is drained and the checkpoint saved before
     * mapping the outcome. Cancel or stop gives 3, a fallback request gives 2, any incomplete
     * segment gives 4, and otherwise the result is 1.
     */
    public DownloadResult downloadSegments(SegmentPlan plan, String effectiveUrl) {
        ArrayList<SegmentWorker> activeWorkers = new ArrayList<>();
        for (int i = 0; i < plan.segments.size(); i++) {
            Segment segment = plan.segments.get(i);
            long segmentLength = segment.end - segment.start + 1;
            if (segment.downloaded.get() != segmentLength) {
                activeWorkers.add(new SegmentWorker(this, i, segment, effectiveUrl));
            }
        }
        // Everything was already downloaded in a resumed plan, so no threads are started.
        if (activeWorkers.isEmpty()) return new DownloadResult(1, plan.totalLength, 0, null);

        workers = activeWorkers.toArray(new SegmentWorker[0]);

        ExecutorService executor = Executors.newFixedThreadPool(
                activeWorkers.size(), new NamedThreadFactory(threadNamePrefix));
        ArrayList<Future<Boolean>> futures = new ArrayList<>(activeWorkers.size());
        for (SegmentWorker worker : activeWorkers) futures.add(executor.submit(worker::call));

        boolean allComplete = true;
        boolean interrupted = false;
        for (Future<Boolean> future : futures) {
            boolean completed = false;
            // An interrupt leaves completed false, so the loop keeps waiting on the same future
            // after aborting, and this method never returns while workers may still write.
            while (!completed) {
                try {
                    if (!Boolean.TRUE.equals(future.get())) allComplete = false;
                    completed = true;
                } catch (InterruptedException exception) {
                    aborted.set(true);
                    interrupted = true;
                    allComplete = false;
                    interruptWorkers(Thread.currentThread());
                } catch (CancellationException | ExecutionException exception) {
                    // The worker's own exception is unwrapped so its message, not the wrapper's,
                    // becomes the failure text.
                    Throwable cause = exception.getCause() == null ? exception : exception.getCause();
                    failure.compareAndSet(null, new DownloadFailure(1006,
                            errorMessageOrDefault(cause.getMessage())));
                    aborted.set(true);
                    interruptWorkers(Thread.currentThread());
                    allComplete = false;
                    completed = true;
                }
            }
        }
        // Waiting for full termination guarantees no worker changes segment counters after the
        // final checkpoint and completeness check.
        executor.shutdown();
        while (!executor.isTerminated()) {
            try {
                executor.awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                aborted.set(true);
                interrupted = true;
                allComplete = false;
                interruptWorkers(Thread.currentThread());
            }
        }
        workers = new SegmentWorker[0];
        // Restores the interrupt status that the waits above swallowed.
        if (interrupted) Thread.currentThread().interrupt();
        try {
            // The final checkpoint is best effort; the result is already decided, so a write
            // failure is ignored.
            saveCheckpoint(plan);
        } catch (IOException ignored) {
        }
        // A caller's cancel or stop takes precedence over both a fallback request and a recorded
        // failure.
        if (cancelRequested.get() || stopRequested.get()) {
            return new DownloadResult(3, plan.totalLength, 0, null);
        }
        if (fallbackRequested.get()) {
            return new DownloadResult(2, plan.totalLength, 0, null);
        }
        if (!allComplete || !segmentsComplete(plan)) {
            DownloadFailure terminalFailure = failure.get();
            // When no failure was recorded, code 1006 with a generic message is reported.
            return new DownloadResult(4, plan.totalLength,
                    terminalFailure == null ? 1006 : terminalFailure.code,
                    terminalFailure == null ? "Segmented transfer did not complete" : terminalFailure.message);
        }
        return new DownloadResult(1, plan.totalLength, 0, null);
    }

    private static boolean segmentsComplete(SegmentPlan plan) {
        for (Segment segment : plan.segments) {
            if (segment.downloaded.get() != segment.end - segment.start + 1) return false;
        }
        return true;
    }

    /**
     * Hex SHA-256 of the requested URL, 64 characters, which ties a checkpoint to that URL. Any
     * exception is rethrown as IOException so beginIfQualified falls back instead of crashing.
     */
    private static String bindingHash(String value) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte current : digest) {
                builder.append(Character.forDigit((current >>> 4) & 0x0f, 16));
                builder.append(Character.forDigit(current & 0x0f, 16));
            }
            return builder.toString();
        } catch (Exception exception) {
            throw new IOException("Unable to bind Range checkpoint", exception);
        }
    }

    /**
     * Also removes a leftover ".new" file from an interrupted checkpoint write.
     */
    public void resetResumeState() {
        deleteQuietly(checkpointFile);
        deleteQuietly(new File(checkpointFile.getPath() + ".new"));
        truncateFile(partFile);
    }

    private static void deleteQuietly(File file) {
        if (file != null && file.exists()) file.delete();
    }

    /**
     * Deletes the file; only if deletion fails is it emptied in place, and an error there is
     * ignored.
     */
    public static void truncateFile(File file) {
        if (file == null || !file.exists()) return;
        if (file.delete()) return;

        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(0);
        } catch (IOException ignored) {
        }
    }

    /**
     * Creates missing parent directories and sizes the part file to the total so each segment can
     * write at its own offset. A file that already has that length is left untouched, which
     * preserves resumed data.
     */
    public void preallocate(long length) throws IOException {
        File parent = partFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) throw new IOException("Unable to create segmented transfer directory");

        try (RandomAccessFile raf = new RandomAccessFile(partFile, "rw")) {
            if (raf.length() != length) raf.setLength(length);
        }
    }

    /**
     * Does nothing unless resumable. It stores each segment's checkpointed counter, not its live
     * downloaded counter, so a resume restarts from the last checkpointed position.
     */
    public void saveCheckpoint(SegmentPlan plan) throws IOException {
        if (!settings.resumable || plan == null) return;

        synchronized (checkpointLock) {
            // Write to a temporary file first, then swap it in
            File temporary = new File(checkpointFile.getPath() + ".new");
            try (FileOutputStream fileOutput = new FileOutputStream(temporary);
                 DataOutputStream output = new DataOutputStream(fileOutput)) {
                output.writeInt(CHECKPOINT_MAGIC);
                output.writeInt(CHECKPOINT_VERSION);
                output.writeUTF(plan.bindingHash);
                output.writeUTF(plan.fallbackValidator);
                output.writeLong(plan.totalLength);
                output.writeUTF(plan.validator);
                output.writeInt(plan.segments.size());
                for (Segment segment : plan.segments) {
                    output.writeLong(segment.start);
                    output.writeLong(segment.end);
                    output.writeLong(segment.checkpointed.get());
                }
                output.flush();
                // Forcing the bytes to disk before the rename keeps a committed checkpoint from
                // being partly written.
                fileOutput.getFD().sync();
            }
            if (checkpointFile.exists() && !checkpointFile.delete()) {
                throw new IOException("Unable to replace Range checkpoint");
            }
            if (!temporary.renameTo(checkpointFile)) {
                throw new IOException("Unable to commit Range checkpoint");
            }
        }
    }

    /**
     * Same as saveCheckpoint but ignores write failures, for callers that must keep going.
     */
    public static void saveCheckpointQuietly(RangeDownloader coordinator, SegmentPlan plan) {
        try {
            coordinator.saveCheckpoint(plan);
        } catch (IOException ignored) {
        }
    }

}
