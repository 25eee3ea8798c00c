/*
 * Immutable record of a range probe's answer, which decides whether a resource is split into
 * segments and which URL and validator the segments then use.
 */
package com.tapsdk.tapad.internal.runtime.download;

/**
 * What the one-byte range probe found: status 1 segmentable, 2 single stream, 3 stopped; the URL
 * the probe ended at, the resource's validator (ETag or Last-Modified, may be empty) and its length
 * (-1 when unknown).
 */
public final class ProbeResult {
    public final int status;
    public final String url;
    public final String validator;
    public final long length;

    public ProbeResult(int status, String url, String validator, long length) {
        this.status = status;
        this.url = url;
        this.validator = validator;
        this.length = length;
    }
}
