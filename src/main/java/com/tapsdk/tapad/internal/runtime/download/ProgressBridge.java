package com.tapsdk.tapad.internal.runtime.download;

/** Joins a segmented transfer to the task it runs for: progress goes to the task and its listener. */
public final class ProgressBridge {
    public final DownloadTask session;

    public ProgressBridge(DownloadTask session) {
        this.session = session;
    }

    /** A segment saved a checkpoint: how much of it is safely on disk. */
    public void onSegmentCheckpoint(int index, Segment segment) {
        DownloadListener listener = session.listener;
        if (listener != null) {
            listener.onChunkProgress(session, index, segment.checkpointed.get(), segment.end - segment.start + 1);
        }
    }
}
