/*
 * All fields are final. DownloadListener matches task by identity, so a run whose entry now holds
 * another task object goes unheard.
 */
package com.tapsdk.tapad.internal.runtime.download;

/** One task the engine started: the slot it shows it in, its current run and where events go. */
public final class DownloadEntry {
    public final int taskId;
    public final int slot;
    public final DownloadTask task;
    public final DownloadCallback callback;

    public DownloadEntry(int taskId, int slot, DownloadTask task, DownloadCallback callback) {
        this.taskId = taskId;
        this.slot = slot;
        this.task = task;
        this.callback = callback;
    }
}
