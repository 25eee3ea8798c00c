/*
 * Immutable description of one split resource: its total length, the validator the segments are
 * requested against, the ordered segments, and the hash and fallback validator a saved checkpoint
 * is matched with.
 */
package com.tapsdk.tapad.internal.runtime.download;

import java.util.List;

/**
 * How one resource is split into segments, with what binds a checkpoint of it to that resource:
 * the URL's hash, the validator the probe saw and the task's fallback validator.
 */
public final class SegmentPlan {
    public final String bindingHash;
    public final String fallbackValidator;
    public final long totalLength;
    public final String validator;
    /**
     * The list reference is fixed, but each Segment's counters keep changing as workers write.
     */
    public final List<Segment> segments;

    public SegmentPlan(String bindingHash, String fallbackValidator, long totalLength, String validator,
                       List<Segment> segments) {
        this.bindingHash = bindingHash;
        this.fallbackValidator = fallbackValidator;
        this.totalLength = totalLength;
        this.validator = validator;
        this.segments = segments;
    }
}
