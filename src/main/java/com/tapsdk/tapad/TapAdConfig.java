/*
 * An immutable snapshot taken from its builder. TapAdSdk.init reads it only on the first init,
 * setting the debug switch, the consent controller and the media id setting. Builder defaults are
 * media id 0, debug off and no controller.
 */
package com.tapsdk.tapad;

/**
 * What an app hands the SDK once at start: its media id, the debug switch and, optionally, its
 * privacy controller.
 */
public final class TapAdConfig {
    public final long mMediaId;
    /**
     * At first init this turns SdkDiagnostics on or off.
     */
    public final boolean mIsDebug;
    public final TapAdCustomController mCustomController;

    private TapAdConfig(Builder builder) {
        this.mMediaId = builder.mediaId;
        this.mIsDebug = builder.debug;
        this.mCustomController = builder.customController;
    }

    public static final class Builder {
        private long mediaId;
        private boolean debug;
        /**
         * A null controller, the default, is handed on to ConsentManager as null.
         */
        private TapAdCustomController customController;

        public Builder withMediaId(long mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder enableDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder withCustomController(TapAdCustomController customController) {
            this.customController = customController;
            return this;
        }

        public TapAdConfig build() {
            return new TapAdConfig(this);
        }
    }
}
