/*
 * Runs one segment, sharing its RangeDownloader's part file, client, stop flag and active plan
 * with the other segments. The response must be a 206 with the probe's validator, identity
 * encoding and exactly the asked range and total before any byte is written. Every failure goes
 * through RangeDownloader.abortWithFailure. A requested stop that ends the loop only returns
 * false. The stream and connection are closed on every path.
 */
package com.tapsdk.tapad.internal.runtime.download;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

/**
 * Downloads the rest of one segment: asks for its missing bytes with If-Range (the probe's
 * validator), writes them at their offset in the part file and checkpoints as it goes, so a later
 * run resumes where the disk is known to hold the bytes.
 */
public final class SegmentWorker {
    /** Bytes between checkpoints. */
    private static final long CHECKPOINT_BYTES = 256L * 1024L;

    public final RangeDownloader downloader;
    public final int index;
    public final Segment segment;
    public final String url;
    /**
     * Set while call runs and cleared when it returns, so it is non-null only during a live
     * transfer.
     */
    public volatile Thread thread;

    public SegmentWorker(RangeDownloader downloader, int index, Segment segment, String url) {
        this.downloader = downloader;
        this.index = index;
        this.segment = segment;
        this.url = url;
    }

    /** True once the whole segment is written. */
    public Boolean call() {
        thread = Thread.currentThread();
        // The plan is read once, so the whole call uses one validator and one total length.
        SegmentPlan plan = downloader.activePlan;
        // Resumes after the bytes already counted: a segment starting at 1000 with 300 downloaded
        // asks for bytes=1300- through its end.
        long from = segment.start + segment.downloaded.get();
        HttpURLConnection connection = null;
        InputStream in = null;
        try (RandomAccessFile out = new RandomAccessFile(downloader.partFile, "rw")) {
            // Each worker opens the part file itself and writes only from its own offset. Opening
            // the connection gives up once a stop has been requested.
            connection = downloader.client.openConnection(url,
                    "bytes=" + from + "-" + segment.end, plan.validator,
                    ignored -> !downloader.isStopRequested());
            int status = connection.getResponseCode();
            ContentRange range = RangeDownloader.parseContentRange(connection.getHeaderField("Content-Range"));
            // A 200 answers an If-Range whose validator no longer holds: the resource changed since
            // the probe, so its segments can't be joined and one plain download takes over.
            if (status != 206 || RangeDownloader.validatorChanged(connection, plan.validator)
                    || !RangeDownloader.isIdentityEncoding(connection) || range == null
                    || range.start != from || range.end != segment.end || range.total != plan.totalLength) {
                RangeDownloader.abortWithFailure(downloader, 1007, "Unusable segment response: " + status, true);
                return false;
            }
            in = connection.getInputStream();
            out.seek(from);
            byte[] buffer = new byte[8192];
            long length = segment.end - segment.start + 1;
            long unsaved = 0;
            int n;
            // Each read asks for no more than the segment still lacks: with length 100 and 95
            // downloaded it reads at most 5 bytes, so a longer body never spills into the next
            // segment. The loop also ends on a stop request or at end of stream.
            while (segment.downloaded.get() < length && !downloader.isStopRequested()
                    && (n = in.read(buffer, 0, (int) Math.min(buffer.length, length - segment.downloaded.get()))) != -1) {
                out.write(buffer, 0, n);
                segment.downloaded.addAndGet(n);
                downloader.progress.task.updateProgress(n);
                unsaved += n;
                // A checkpoint every 256 KiB means a crash loses less than that much of this
                // segment.
                if (unsaved >= CHECKPOINT_BYTES) {
                    checkpoint(out, plan);
                    unsaved = 0;
                }
            }
            // A final checkpoint after the loop keeps the bytes of a paused or short segment for
            // the next run.
            checkpoint(out, plan);
            if (segment.downloaded.get() == length) return true;
            // A requested stop is not a failure; only a stream that ends before the segment is
            // full is reported.
            if (!downloader.isStopRequested()) {
                RangeDownloader.abortWithFailure(downloader, 1006, "Segment ended early", false);
            }
            return false;
        } catch (SocketTimeoutException e) {
            // Timeouts are reported under their own code, apart from other I/O errors.
            RangeDownloader.abortWithFailure(downloader, 1008, e.getMessage(), false);
            return false;
        } catch (IOException e) {
            RangeDownloader.abortWithFailure(downloader, 1006, e.getMessage(), false);
            return false;
        } finally {
            RangeDownloader.closeQuietly(in);
            if (connection != null) connection.disconnect();
            thread = null;
        }
    }

    /** The bytes go to disk before the checkpoint counts them. */
    private void checkpoint(RandomAccessFile out, SegmentPlan plan) throws IOException {
        out.getFD().sync();
        segment.checkpointed.set(segment.downloaded.get());
        RangeDownloader.saveCheckpointQuietly(downloader, plan);
        downloader.progress.onSegmentCheckpoint(index, segment);
    }
}
