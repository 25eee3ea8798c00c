/*
 * Forwards segment checkpoints from a transfer to its task's listener, and skips them while no
 * listener is set.
 */
package com.tapsdk.tapad.internal.runtime.download;

/** Joins a segmented transfer to the task it runs for: progress goes to the task and its listener. */
public final class ProgressBridge {
    public final DownloadTask task;

    public ProgressBridge(DownloadTask task) {
        this.task = task;
    }

    /** A segment saved a checkpoint: how much of it is safely on disk. */
    public void onSegmentCheckpoint(int index, Segment segment) {
        DownloadListener listener = task.listener;
        if (listener != null) {
            // The total counts both inclusive ends, so a segment from 0 to 99 reports 100 bytes.
            listener.onChunkProgress(task, index, segment.checkpointed.get(), segment.end - segment.start + 1);
        }
    }
}
