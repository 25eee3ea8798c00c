/*
 * Keeps one entry per task id and runs every download task on a single daemon thread. start
 * replaces an entry unless its task is at state 2 or lower and has no stop request. pause only
 * flags the running task. cancel drops the entry before flagging it, so the next start builds a
 * fresh one. The entries map is locked for every read and write, and the flags are set outside the
 * lock.
 */
package com.tapsdk.tapad.internal.runtime.download;

import com.tapsdk.tapad.internal.runtime.DownloadEventReporter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The downloads the engine started, one entry per task id, each run reported to the runtime
 * through a DownloadEventReporter. Runs go one at a time on the manager's own thread: a task
 * started again after a pause runs only once the paused run has let go of its files.
 */
public final class DownloadManager {
    /** Guarded by itself. */
    public final Map<Integer, DownloadEntry> entries = new HashMap<>();
    /**
     * With a single thread, queued runs of the same task can only run one after another, which the
     * class comment relies on.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("tapad-download"));

    public DownloadEntry findEntry(int taskKey) {
        synchronized (entries) {
            return entries.get(taskKey);
        }
    }

    /**
     * Starts a run of the task. A task pending or running is left as it is; after a pause, a
     * resumable request resumes from its checkpoint.
     */
    public void start(int taskId, int slot, DownloadRequest request) {
        synchronized (entries) {
            DownloadEntry entry = entries.get(taskId);
            // A paused task has stopRequested set, so a start after a pause falls through and
            // queues a new run under the same id.
            if (entry != null && entry.task.state <= 2 && !entry.task.stopRequested.get()) return;
            DownloadTask task = new DownloadTask(request);
            task.listener = new DownloadListener(this, taskId);
            entries.put(taskId, new DownloadEntry(taskId, slot, task, new DownloadEventReporter(taskId)));
            executor.execute(task);
        }
    }

    /** The run stops at its next check and reports paused with the fraction done. */
    public void pause(int taskId) {
        DownloadEntry entry = findEntry(taskId);
        if (entry != null) entry.task.stopRequested.set(true);
    }

    public void cancel(int taskId) {
        DownloadEntry entry;
        synchronized (entries) {
            entry = entries.remove(taskId);
        }
        // The entry is removed first, so a start that races with cancel builds a new entry instead
        // of finding the cancelled one.
        if (entry != null) entry.task.cancelRequested.set(true);
    }

    /** Every URL failed: the code goes to the runtime; the entry stays for a later start. */
    public void onEntryFailed(DownloadEntry entry, int code, String message) {
        entry.callback.onError(entry.taskId, entry.slot, code, message);
    }
}
