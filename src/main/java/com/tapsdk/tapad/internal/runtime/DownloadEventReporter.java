/*
 * Turns download callbacks into runtime events: each one dispatches event 3 with five ints, kind,
 * task id, slot or chunk index, percent times 100 and state, where kind tells the callbacks apart
 * (0 chunk progress, 1 complete, 2 error, 3 progress, 4 paused, 5 state change).
 */
package com.tapsdk.tapad.internal.runtime;

import com.tapsdk.tapad.internal.runtime.download.DownloadCallback;

import java.io.File;

public final class DownloadEventReporter extends DownloadCallback {

    /**
     * Fixed at construction; onComplete uses this, not its taskId parameter, for event 22, and
     * skips event 22 when it is 0 or below.
     */
    public final int taskId;

    public DownloadEventReporter(int taskId) {
        this.taskId = taskId;
    }

    @Override
    public void onStateChanged(int taskId, int slotIndex) {
        DirichletRuntime.getInstance().dispatchEvent(3, new int[]{5, taskId, slotIndex, 0, 0}, null);
    }

    @Override
    public void onProgress(float percent, int taskId, int slotIndex) {
        // The cast truncates, so a percent of 0.425 is sent as 42.
        DirichletRuntime.getInstance().dispatchEvent(3, new int[]{3, taskId, slotIndex, (int) (percent * 100f), 0}, null);
    }

    @Override
    public void onPaused(float percent, int taskId, int slotIndex) {
        DirichletRuntime.getInstance().dispatchEvent(3, new int[]{4, taskId, slotIndex, (int) (percent * 100f), 0}, null);
    }

    @Override
    public void onComplete(int taskId, int slotIndex, File file) {
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        // file must be non-null, since its path is read before any event is sent.
        String path = file.getAbsolutePath();
        if (this.taskId > 0) {
            // A failure in event 22 is swallowed so the slot event and completion event still go
            // out.
            try {
                runtime.dispatchEvent(22, new int[]{5, this.taskId, 0, -1, -1}, path);
            } catch (Throwable ignored) {
            }
        }
        // Event 4 carries only the slot index and the path, then the kind-1 event reports 100.
        runtime.dispatchEvent(4, new int[]{slotIndex}, path);
        runtime.dispatchEvent(3, new int[]{1, taskId, slotIndex, 100, 0}, null);
    }

    @Override
    public void onError(int taskId, int slotIndex, int state, String message) {
        // The error state goes in the last slot; the message is not forwarded.
        DirichletRuntime.getInstance().dispatchEvent(3, new int[]{2, taskId, slotIndex, 0, state}, null);
    }

    @Override
    public void onChunkProgress(int taskId, int chunkIndex, float percent, long done, long total) {
        DirichletRuntime.getInstance().dispatchEvent(3, new int[]{0, taskId, chunkIndex, (int) (percent * 100f), 0}, null);
    }
}
