package com.beltatia.platform.services.analytics.topaz;

import android.os.Handler;
import android.os.Looper;

/**
 * Uploads while a session is open: every UPLOAD_INTERVAL_MILLIS, and as soon as
 * EVENT_COUNT_THRESHOLD events were tagged since the last upload.
 */
final class SessionUploadScheduler {
  static final long UPLOAD_INTERVAL_MILLIS = 60 * 1000;
  static final int EVENT_COUNT_THRESHOLD = 50;

  /**
   * Main looper, so the timed upload is triggered from the main thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable uploadTask = new Runnable() {
    @Override
    public void run() {
      TopazClient.triggerAllEventsUpload();
    }
  };
  private int eventsSinceUpload = 0;
  private boolean running = false;

  synchronized void startTimer() {
    running = true;
    // Removing first keeps at most one timed upload queued when start is called twice.
    handler.removeCallbacks(uploadTask);
    handler.postDelayed(uploadTask, UPLOAD_INTERVAL_MILLIS);
  }

  synchronized void stopTimer() {
    running = false;
    handler.removeCallbacks(uploadTask);
  }

  void trackTagEvent() {
    boolean upload;
    synchronized (this) {
      eventsSinceUpload++;
      upload = eventsSinceUpload >= EVENT_COUNT_THRESHOLD;
    }
    // Triggered outside the lock. The count goes back to 0 only in trackUploadEvent.
    if (upload) {
      TopazClient.triggerAllEventsUpload();
    }
  }

  /**
   * An upload was just asked for: the count and the interval start again.
   */
  synchronized void trackUploadEvent() {
    eventsSinceUpload = 0;
    if (running) {
      handler.removeCallbacks(uploadTask);
      handler.postDelayed(uploadTask, UPLOAD_INTERVAL_MILLIS);
    }
  }
}
