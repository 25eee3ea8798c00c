/*
 * The listener that PlaybackController.load installs on a VideoHostView. When the view reports a
 * new surface, it rebinds the player and redraws a paused frame.
 */
package com.tapsdk.tapad.internal.runtime;

import android.view.Surface;

/**
 * Routes surface changes for one slot's playback session to its controller.
 */
public final class PlaybackSurfaceBinding implements SurfaceListener {
  public final PlaybackController controller;
  public final PlaybackSession playback;
  public final int slotIndex;

  public PlaybackSurfaceBinding(int slotIndex, PlaybackSession playback, PlaybackController controller) {
    this.controller = controller;
    this.playback = playback;
    this.slotIndex = slotIndex;
  }

  @Override
  public final void onSurfaceChanged(int generation, Surface surface) {
    // Surfaces from an older generation or an inactive slot are ignored.
    if (!PlaybackController.isSlotActive(playback, generation)) {
      return;
    }
    playback.player.setSurface(surface);
    // refreshSurface runs after setSurface, since the seek redraws onto whichever surface is bound
    // at that moment.
    PlaybackController.refreshSurface(slotIndex, playback, controller);
  }
}
