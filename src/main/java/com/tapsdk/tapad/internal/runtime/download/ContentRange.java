/*
 * For example, "bytes 0-499/1000" gives start 0, end 499 and total 1000, a span of end - start + 1
 * = 500 bytes.
 */
package com.tapsdk.tapad.internal.runtime.download;

/** A parsed "Content-Range: bytes start-end/total" header; end is inclusive. */
public final class ContentRange {
    public final long start;
    public final long end;
    public final long total;

    public ContentRange(long start, long end, long total) {
        this.start = start;
        this.end = end;
        this.total = total;
    }
}
