/*
 * Every event first fetches the entry for taskKey from the manager and drops the event unless that
 * entry still holds the same task object. Matched events are passed on with the entry's task id
 * and slot.
 */
package com.tapsdk.tapad.internal.runtime.download;

import java.io.File;

/**
 * Hears one task of the manager and passes what it hears to the task's entry. A run that its
 * entry no longer holds (cancelled, or replaced by a later start) is not heard.
 */
public final class DownloadListener {
    public final DownloadManager manager;
    public final int taskKey;

    public DownloadListener(DownloadManager manager, int taskKey) {
        this.manager = manager;
        this.taskKey = taskKey;
    }

    private DownloadEntry entryOf(DownloadTask task) {
        DownloadEntry entry = manager.findEntry(taskKey);
        // Compared by identity, so a new run under the same key, being another task object, mutes
        // the old one.
        return entry != null && entry.task == task ? entry : null;
    }

    /** The first response of the run arrived. */
    public void onStarted(DownloadTask task) {
        DownloadEntry entry = entryOf(task);
        if (entry != null) entry.callback.onStateChanged(entry.taskId, entry.slot);
    }

    public void onProgress(DownloadTask task, float progress, long current, long total, long speed) {
        DownloadEntry entry = entryOf(task);
        if (entry != null) entry.callback.onProgress(progress, entry.taskId, entry.slot);
    }

    public void onChunkProgress(DownloadTask task, int index, long done, long total) {
        DownloadEntry entry = entryOf(task);
        // The chunk fraction is done / total in float, passed along with the raw counts.
        if (entry != null) entry.callback.onChunkProgress(entry.taskId, index, (float) done / total, done, total);
    }

    public void onStopped(DownloadTask task) {
        DownloadEntry entry = entryOf(task);
        long total = task.totalLength;
        if (entry != null) {
            // For example, 300 of 1200 bytes gives 0.25, an unknown total of 0 gives 0, and more
            // bytes than the total are capped at 1.
            entry.callback.onPaused(total > 0 ? Math.min(1F, (float) task.downloadedBytes.get() / total) : 0F,
                    entry.taskId, entry.slot);
        }
    }

    public void onComplete(DownloadTask task, File file) {
        DownloadEntry entry = entryOf(task);
        if (entry != null) entry.callback.onComplete(entry.taskId, entry.slot, file);
    }

    /** Cancelled: the engine asked for it and the entry is gone, so nothing is reported. */
    public void onInterrupted(DownloadTask task) {
    }
}
