/*
 * Immutable outcome of one segmented transfer: a RangeDownloader status, a byte length, and an
 * error code with its message for a failed run.
 */
package com.tapsdk.tapad.internal.runtime.download;

/** The outcome of a segmented transfer; the status codes are RangeDownloader's. */
public final class DownloadResult {
    public final int status;
    public final long length;
    public final int errorCode;
    public final String errorMessage;

    public DownloadResult(int status, long length, int errorCode, String errorMessage) {
        this.status = status;
        this.length = length;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
