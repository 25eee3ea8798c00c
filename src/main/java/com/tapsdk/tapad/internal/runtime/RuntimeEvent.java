/*
 * Lists eighteen runtime event kinds: video, animation, timer, download, view input, dialog,
 * sensor and shake. EventCounts keys its counters on them.
 */
package com.tapsdk.tapad.internal.runtime;

/** Runtime event types. */
public enum RuntimeEvent {
  VIDEO_PROGRESS,
  VIDEO_COMPLETE,
  VIDEO_ERROR,
  VIDEO_READY,
  VIDEO_FIRST_FRAME,
  VIDEO_SIZE_CHANGED,
  ANIMATION_COMPLETE,
  TIMER_FIRE,
  DOWNLOAD_PROGRESS,
  DOWNLOAD_COMPLETE,
  DOWNLOAD_ERROR,
  VIEW_CLICK,
  VIEW_TOUCH,
  DIALOG_DISMISS,
  DIALOG_CONFIRM,
  DIALOG_CANCEL,
  SENSOR_DATA,
  SHAKE_TRIGGER,
}
