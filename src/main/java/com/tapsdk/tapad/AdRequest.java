/*
 * Carries the ad space id and a UUID drawn at build time, so each build() call, even on the same
 * builder, yields a new request id.
 */
package com.tapsdk.tapad;

import java.util.UUID;

/**
 * What an app asks an ad for: the ad space it fills. Each request gets its own id, which traces
 * the ad when the backend answers without a request uuid.
 */
public final class AdRequest {
    public final long spaceId;
    public final String requestId;

    private AdRequest(Builder builder) {
        this.spaceId = builder.spaceId;
        this.requestId = UUID.randomUUID().toString();
    }

    public static final class Builder {
        /**
         * Left unset, the space id is 0.
         */
        private long spaceId;

        public Builder withSpaceId(long spaceId) {
            this.spaceId = spaceId;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
