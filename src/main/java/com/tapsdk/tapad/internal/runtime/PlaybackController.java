/*
 * Drives one MediaPlayer per video slot and reports its state back to the engine as JSON surface
 * events. load creates a session, installs the player listeners and a surface binding on the view,
 * and starts an async prepare. play and pause record what the engine wants and act once the player
 * is ready. Surface callbacks are filtered by the view's generation, so callbacks for a replaced
 * or released session do nothing.
 */
package com.tapsdk.tapad.internal.runtime;

import android.media.MediaPlayer;
import android.view.Surface;

import java.util.ArrayList;

/**
 * The videos the engine plays, one PlaybackSession per slot (a video view's id on its surface,
 * a MediaPlayer per load). Prepared, complete and error go back to the engine as surface events
 * ("video.prepared", "video.complete", "video.error" with the slot). Runs on the main thread.
 */
public final class PlaybackController {
    /** Tries for a surface a re-shown view does not have yet, 100 ms apart. */
    static final int SURFACE_RETRIES = 3;

    public final ArrayList<PlaybackSession> sessions = new ArrayList<>();

    /** A session is live for callbacks of its view's current output view only. */
    public static boolean isSlotActive(PlaybackSession playback, int generation) {
        // The generation must equal the view's current one; a stale binding or a delayed retry
        // from before the view was re-shown fails here.
        return playback != null && !playback.released && playback.view.generation == generation;
    }

    /** A paused player draws its current frame again on a new surface. */
    public static void refreshSurface(int slotIndex, PlaybackSession playback, PlaybackController controller) {
        // Only a prepared, paused player is nudged: seeking to its own position redraws that frame
        // onto the new surface.
        if (playback.prepared && !playback.started) {
            playback.player.seekTo(playback.player.getCurrentPosition());
        }
    }

    /**
     * The view leaves its window: its last frame masks the gap, and the player lets go of the
     * surface that goes with it.
     */
    public static void detachSurface(PlaybackController controller, int slotIndex, PlaybackSession playback, int generation) {
        playback.view.captureLastFrame();
        playback.player.setSurface(null);
    }

    /** The view is back: binds its surface, or tries again while the surface is still coming. */
    public void resumeWithSurface(PlaybackSession playback, int slotIndex, int generation) {
        if (!isSlotActive(playback, generation)) return;
        Surface surface = surfaceOf(playback.view);
        if (surface != null) {
            playback.player.setSurface(surface);
            refreshSurface(slotIndex, playback, this);
        } else if (playback.surfaceRetryCount++ < SURFACE_RETRIES) {
            // surfaceRetryCount is post-incremented and never reset, so with SURFACE_RETRIES at 3
            // the counts 0, 1 and 2 pass. That gives at most three retries per session, after
            // which the player stays without a surface.
            playback.view.postDelayed(() -> resumeWithSurface(playback, slotIndex, generation), 100L);
        }
    }

    static Surface surfaceOf(VideoHostView view) {
        // A texture view hands back the Surface it holds. A SurfaceView's holder surface counts
        // only while valid. Any other view has none.
        if (view.videoView instanceof VideoTextureView) return ((VideoTextureView) view.videoView).surface;
        if (view.videoView instanceof VideoSurfaceView) {
            Surface surface = ((VideoSurfaceView) view.videoView).getHolder().getSurface();
            return surface != null && surface.isValid() ? surface : null;
        }
        return null;
    }

    /**
     * Loads the URL into a new session for the slot's view, replacing the slot's earlier one. The
     * player plays without a surface until the view has one; rendering start shows the view.
     */
    public void load(int instanceId, int surfaceId, int slot, VideoHostView view, String url) {
        // find returns null for an empty slot and release ignores null, so a first load simply
        // starts fresh.
        PlaybackSession earlier = find(surfaceId, slot);
        sessions.remove(earlier);
        release(earlier);
        PlaybackSession playback = new PlaybackSession(instanceId, surfaceId, slot, view);
        sessions.add(playback);
        // The binding points at this session, so surface changes reach only the newest load;
        // release detaches it.
        view.setSurfaceListener(new PlaybackSurfaceBinding(slot, playback, this));
        MediaPlayer player = playback.player;
        player.setOnPreparedListener(p -> {
            playback.preparing = false;
            playback.prepared = true;
            report(playback, "video.prepared", "");
            // A play call made during preparation was stored in playWhenReady and takes effect
            // here.
            if (playback.playWhenReady) start(playback);
        });
        player.setOnCompletionListener(p -> {
            playback.started = false;
            report(playback, "video.complete", "");
        });
        player.setOnErrorListener((p, what, extra) -> {
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            fail(playback, ",\"what\":" + what + ",\"extra\":" + extra);
            return true;
        });
        player.setOnInfoListener((p, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) view.showVideoView();
            return false;
        });
        player.setOnVideoSizeChangedListener((p, width, height) -> {
            view.surfaceWidth = width;
            view.surfaceHeight = height;
            view.applyFixedSize(view.videoView);
        });
        try {
            player.setDataSource(url);
            playback.preparing = true;
            player.prepareAsync();
        } catch (Exception e) {
            // setDataSource or prepareAsync can throw at once; the engine then gets the same
            // video.error event as for an async failure.
            fail(playback, ",\"what\":" + MediaPlayer.MEDIA_ERROR_UNKNOWN);
            return;
        }
        resumeWithSurface(playback, slot, view.generation);
    }

    public void play(int surfaceId, int slot) {
        PlaybackSession playback = find(surfaceId, slot);
        if (playback == null) return;
        playback.playWhenReady = true;
        if (playback.prepared && !playback.started) start(playback);
    }

    public void pause(int surfaceId, int slot) {
        PlaybackSession playback = find(surfaceId, slot);
        if (playback == null) return;
        playback.playWhenReady = false;
        if (playback.started) {
            playback.player.pause();
            playback.started = false;
        }
    }

    /** Releases the players of a surface's slots, and their views with them. */
    public void releaseSurface(int surfaceId) {
        // Iterates a copy because matching sessions are removed from the list inside the loop.
        for (PlaybackSession playback : new ArrayList<>(sessions)) {
            if (playback.surfaceId != surfaceId) continue;
            sessions.remove(playback);
            release(playback);
            playback.view.released = true;
            playback.view.releaseVideoView();
            playback.view.clearBackground();
        }
    }

    PlaybackSession find(int surfaceId, int slot) {
        for (PlaybackSession playback : sessions) {
            if (playback.surfaceId == surfaceId && playback.slot == slot) return playback;
        }
        return null;
    }

    static void start(PlaybackSession playback) {
        playback.player.start();
        playback.started = true;
    }

    static void release(PlaybackSession playback) {
        if (playback == null || playback.released) return;
        playback.released = true;
        // Detaching the listener first stops the binding from touching the player once it is
        // released.
        playback.view.setSurfaceListener(null);
        playback.player.release();
    }

    /** The player is unusable after an error: the engine hears it and decides what follows. */
    static void fail(PlaybackSession playback, String detail) {
        playback.preparing = false;
        playback.prepared = false;
        playback.started = false;
        report(playback, "video.error", detail);
    }

    static void report(PlaybackSession playback, String type, String detail) {
        // detail must start with a comma or be empty. For example, slot 2 with detail ,"what":5
        // yields {"type":"video.error","slot":2,"what":5}.
        DirichletRuntime.getInstance().dispatchSurfaceEvent(playback.instanceId, playback.surfaceId,
                "{\"type\":\"" + type + "\",\"slot\":" + playback.slot + detail + "}");
    }
}
