/*
 * Code and message are final and set together, so a reader never sees one without the other.
 */
package com.tapsdk.tapad.internal.runtime.download;

/** The first failure of a segmented transfer: its download error code and message. */
public final class DownloadFailure {
    public final int code;
    public final String message;

    public DownloadFailure(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
