/*
 * Abstract, so an owner implements all six events. DownloadListener calls them with the entry's
 * task id and slot, passing fractions such as 0.25 for a quarter done, and chunk events carry a
 * chunk index instead of a slot.
 */
package com.tapsdk.tapad.internal.runtime.download;

import java.io.File;

/** What a download tells its owner, by task id and slot; DownloadEventReporter tells the runtime. */
public abstract class DownloadCallback {

    public abstract void onStateChanged(int taskId, int slotIndex);

    public abstract void onProgress(float percent, int taskId, int slotIndex);

    public abstract void onPaused(float percent, int taskId, int slotIndex);

    public abstract void onComplete(int taskId, int slotIndex, File file);

    public abstract void onError(int taskId, int slotIndex, int state, String message);

    public abstract void onChunkProgress(int taskId, int chunkIndex, float percent, long done, long total);
}
