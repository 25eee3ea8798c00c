/*
 * Hosts one playback's video output as a single child, a VideoTextureView or a VideoSurfaceView
 * chosen once by useTexture. Each surface callback is created with the current generation, and
 * rebuilding the surface view bumps it. The window hooks pass the generation to
 * PlaybackController.isSlotActive before resuming or detaching playback. Attach and visibility
 * changes resume a playback that is preparing, prepared, started or set to play when ready, and
 * detach hands the surface back through detachSurface. In texture mode the last frame can stand in
 * as the background while the texture is hidden, until showVideoView reveals it again.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public final class VideoHostView extends FrameLayout {
  /**
   * Starts at 1 and rises only in rebuildVideoView; new callbacks and every window-hook check use
   * the value current at that moment.
   */
  public int generation = 1;
  public final boolean useTexture;
  public int surfaceWidth;
  public int surfaceHeight;
  public View videoView;
  /**
   * Bitmap that this view keeps as its background; clearBackground recycles it.
   */
  public Bitmap lastFrame;
  public SurfaceCallback surfaceCallback;
  public boolean released;
  public SurfaceListener surfaceListener;
  /**
   * Set when a rebuild is requested while detached; onAttachedToWindow then posts the rebuild.
   */
  public boolean pendingReattach;

  public VideoHostView(Context context, boolean useTexture) {
    super(context);
    this.useTexture = useTexture;
    setClipChildren(false);
    setClipToPadding(false);
    captureLastFrame();
    createVideoView();
  }

  public final void clearBackground() {
    // The background is dropped before the bitmap is recycled, so the view never draws a recycled
    // bitmap.
    setBackground(null);
    if (lastFrame != null) {
      lastFrame.recycle();
      lastFrame = null;
    }
  }

  public final void releaseVideoView() {
    if (videoView == null) {
      return;
    }
    // Surface mode detaches its holder callback; texture mode clears both listeners and releases
    // the Surface stored on the view.
    if (videoView instanceof VideoSurfaceView && surfaceCallback != null) {
      ((VideoSurfaceView) videoView).getHolder().removeCallback(surfaceCallback);
    } else if (videoView instanceof VideoTextureView) {
      VideoTextureView textureView = (VideoTextureView) videoView;
      textureView.setSurfaceReadyCallback(null);
      textureView.setSurfaceTextureListener(null);
      Surface surface = textureView.surface;
      if (surface != null) {
        surface.release();
        textureView.surface = null;
      }
    }
    // Both modes end with no child and no callback, so createVideoView can build a fresh one.
    surfaceCallback = null;
    removeView(videoView);
    videoView = null;
  }

  public final void createVideoView() {
    // No-op once released or while a child exists, so attach can call it without checking.
    if (released || videoView != null) {
      return;
    }

    if (useTexture) {
      VideoTextureView videoTextureView = new VideoTextureView(getContext());
      // The texture starts invisible and stays that way until showVideoView.
      videoTextureView.setAlpha(0.f);
      videoTextureView.setSurfaceReadyCallback(new TextureReadyCallback(this, generation));
      videoView = videoTextureView;
    } else {
      VideoSurfaceView videoSurfaceView = new VideoSurfaceView(getContext());
      surfaceCallback = new SurfaceCallback(this, generation);
      videoSurfaceView.getHolder().addCallback(surfaceCallback);
      videoView = videoSurfaceView;
    }
    videoView.setClickable(false);
    // Size is applied before the view is added, using the current surfaceWidth and surfaceHeight.
    applyFixedSize(videoView);
    FrameLayout.LayoutParams layoutParams =
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
    addView(videoView, layoutParams);
  }

  public final boolean isDisplayable() {
    return !released && isAttachedToWindow() && getWindowVisibility() == View.VISIBLE;
  }

  public final void rebuildVideoView() {
    // Only surface mode rebuilds; texture mode keeps its view.
    if (released || useTexture) {
      return;
    }
    if (!isAttachedToWindow()) {
      pendingReattach = true;
      return;
    }
    pendingReattach = false;
    // The old view and callback go first and the generation is bumped next, so the new callback is
    // created with the new number.
    releaseVideoView();
    generation++;
    createVideoView();
  }

  /** Captures last frame from TextureView and displays as background to mask lifecycle gap. */
  public final void captureLastFrame() {
    if (!useTexture || !(videoView instanceof VideoTextureView)) {
      return;
    }
    VideoTextureView textureView = (VideoTextureView) videoView;
    // Captures only while the texture is visible, available and laid out with a nonzero size.
    if (!(textureView.getAlpha() <= 0f) && textureView.isAvailable() && textureView.getWidth() > 0 && textureView.getHeight() > 0) {
      try {
        Bitmap frame = textureView.getBitmap();
        if (frame != null && frame.getWidth() > 0 && frame.getHeight() > 0) {
          // Any earlier frame is recycled before the new one replaces it.
          clearBackground();
          lastFrame = frame;
          BitmapDrawable drawable = new BitmapDrawable(getResources(), frame);
          drawable.setGravity(Gravity.FILL);
          setBackground(drawable);
        } else if (frame != null) {
          // A zero-sized bitmap is recycled rather than shown.
          frame.recycle();
        }
      } catch (RuntimeException ignored) {
        // capture failures are ignored
      }
    }
    // always hide the surface, even if the capture failed
    textureView.setAlpha(0f);
    textureView.frameVisible = false;
  }

  /** Reveals the texture view and drops the captured frame. */
  public final void showVideoView() {
    if (!useTexture || videoView == null) {
      return;
    }
    // The video is revealed first, and only then is the masking frame dropped.
    videoView.setAlpha(1f);
    clearBackground();
  }

  public int getGeneration() {
    return generation;
  }

  @Override
  public final void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (released) {
      return;
    }
    // Recreates the child if it was released while detached.
    if (videoView == null) {
      createVideoView();
    }
    SurfaceListener listener = surfaceListener;
    if (listener != null) {
      int currentGeneration = generation;
      // The listener is cast to PlaybackSurfaceBinding, so any other SurfaceListener implementation
      // throws ClassCastException.
      PlaybackSurfaceBinding binding = (PlaybackSurfaceBinding) listener;
      // Resumes only if the binding's playback is still active for this generation, is in one of
      // the four playing-related states and is not released. The retry count is reset for the new
      // surface.
      if (PlaybackController.isSlotActive(binding.playback, currentGeneration)) {
        PlaybackSession playback = binding.playback;
        if (playback.preparing || playback.prepared || playback.started || playback.playWhenReady) {
          if (!playback.released) {
            playback.surfaceRetryCount = 0;
            binding.controller.resumeWithSurface(playback, binding.slotIndex, currentGeneration);
          }
        }
      }
    }
    if (pendingReattach) {
      // Posted so the rebuild runs on a later message-loop turn rather than inside the attach
      // callback.
      post(this::rebuildVideoView);
    }
  }

  @Override
  public final void onDetachedFromWindow() {
    SurfaceListener listener = surfaceListener;
    if (listener != null && !released) {
      int currentGeneration = generation;
      PlaybackSurfaceBinding binding = (PlaybackSurfaceBinding) listener;
      if (PlaybackController.isSlotActive(binding.playback, currentGeneration)) {
        // Skipped once released; the controller is told only for the current generation.
        PlaybackController.detachSurface(binding.controller, binding.slotIndex, binding.playback, currentGeneration);
      }
    }
    super.onDetachedFromWindow();
  }

  @Override
  public final void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    if (visibility == View.VISIBLE && isDisplayable()) {
      SurfaceListener listener = surfaceListener;
      if (listener != null) {
        int currentGeneration = generation;
        PlaybackSurfaceBinding binding = (PlaybackSurfaceBinding) listener;
        if (PlaybackController.isSlotActive(binding.playback, currentGeneration)) {
          PlaybackSession playback = binding.playback;
          // An idle playback, with none of the four flags set, is left alone, and a released one
          // is skipped too.
          if (!playback.preparing && !playback.prepared && !playback.started && !playback.playWhenReady) {
            return;
          }
          if (!playback.released) {
            playback.surfaceRetryCount = 0;
            binding.controller.resumeWithSurface(playback, binding.slotIndex, currentGeneration);
          }
        }
      }
    }
  }

  public void setSurfaceListener(SurfaceListener listener) {
    this.surfaceListener = listener;
  }

  public final void applyFixedSize(View view) {
    if (view instanceof VideoSurfaceView) {
      VideoSurfaceView sv = (VideoSurfaceView) view;
      // Only a change in size is applied. Zero sizes are stored and trigger a layout but skip
      // setFixedSize; for example, 1280x720 fixes the buffer size and centers the view.
      if (sv.videoWidth != surfaceWidth || sv.videoHeight != surfaceHeight) {
        sv.videoWidth = surfaceWidth;
        sv.videoHeight = surfaceHeight;
        if (surfaceWidth > 0 && surfaceHeight > 0) {
          sv.getHolder().setFixedSize(surfaceWidth, surfaceHeight);
          ViewGroup.LayoutParams lp = sv.getLayoutParams();
          if (lp instanceof LayoutParams) {
            ((LayoutParams) lp).gravity = Gravity.CENTER;
            sv.setLayoutParams(lp);
          }
        }
        sv.requestLayout();
      }
    } else if (view instanceof VideoTextureView) {
      ((VideoTextureView) view).setVideoSize(surfaceWidth, surfaceHeight);
    }
  }
}
