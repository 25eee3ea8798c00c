/*
 * Mutable progress of one inclusive byte range; atomic counters let the worker thread update it
 * while progress and checkpoint code read it.
 */
package com.tapsdk.tapad.internal.runtime.download;

import java.util.concurrent.atomic.AtomicLong;

/** One byte range of a segmented transfer, start and end inclusive. */
public final class Segment {
    public final long start;
    public final long end;
    /** Bytes written from start so far. */
    public final AtomicLong downloaded;
    /** Bytes from start known to be on disk at the last checkpoint: all a resume may reuse. */
    public final AtomicLong checkpointed;

    public Segment(long start, long end, long downloaded) {
        this.start = start;
        this.end = end;
        this.downloaded = new AtomicLong(downloaded);
        // Both counters start at the given count, so bytes a segment begins with are treated as
        // already on disk.
        this.checkpointed = new AtomicLong(downloaded);
    }
}
