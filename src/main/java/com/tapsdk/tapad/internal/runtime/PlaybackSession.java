/*
 * Mutable state for one slot's player, read and written by PlaybackController and
 * PlaybackSurfaceBinding without locking. The player is created with the session, and the released
 * flag makes sure it is released only once.
 */
package com.tapsdk.tapad.internal.runtime;

import android.media.MediaPlayer;

/**
 * One load of a video slot: its player, the view it shows in, the instance and surface its
 * events go to, and where the player stands. Changed on the main thread only.
 */
public final class PlaybackSession {
    public final MediaPlayer player = new MediaPlayer();
    public final int instanceId;
    public final int surfaceId;
    public final int slot;
    public final VideoHostView view;
    /**
     * True between prepareAsync and the prepared or error callback. fail also clears prepared.
     */
    public boolean preparing;
    public boolean prepared;
    /** Playing now: set by start, cleared by pause and on completion. */
    public boolean started;
    /** The engine asked to play: a prepared player starts at once, a preparing one when ready. */
    public boolean playWhenReady;
    public boolean released;
    /**
     * Counts resumeWithSurface retries; it is never reset, so the limit applies once per session.
     */
    public int surfaceRetryCount;

    public PlaybackSession(int instanceId, int surfaceId, int slot, VideoHostView view) {
        this.instanceId = instanceId;
        this.surfaceId = surfaceId;
        this.slot = slot;
        this.view = view;
    }
}
