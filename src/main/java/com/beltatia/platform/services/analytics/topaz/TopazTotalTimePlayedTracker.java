/*
 * Measures each stretch between startTimer and stopTimer with the monotonic elapsed-realtime clock
 * and adds it to a total in shared preferences. The static getter reads that total for the upload
 * header.
 */
package com.beltatia.platform.services.analytics.topaz;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

/**
 * Adds up the time the sessions were open, across runs, in shared preferences; the total goes into
 * each upload.
 */
final class TopazTotalTimePlayedTracker {
  static final String PREFS_NAME = "topaz_time_played";
  private static final String KEY_TOTAL_TIME_PLAYED = "total_time_played_ms";

  private final SharedPreferences prefs;
  /**
   * -1 means no stretch is running; it lives only in memory, so a run that ends without stopTimer
   * loses its open stretch.
   */
  private long startedAt = -1;

  TopazTotalTimePlayedTracker(Context context) {
    prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  synchronized void startTimer() {
    // A second start keeps the earlier start time.
    if (startedAt < 0) {
      startedAt = SystemClock.elapsedRealtime();
    }
  }

  synchronized void stopTimer() {
    if (startedAt < 0) {
      return;
    }
    // For example, a start at 10,000 and a stop at 70,000 add 60,000 ms to the stored total.
    long played = SystemClock.elapsedRealtime() - startedAt;
    startedAt = -1;
    prefs.edit().putLong(KEY_TOTAL_TIME_PLAYED, getTotalTimePlayed(prefs) + played).apply();
  }

  static long getTotalTimePlayed(Context context) {
    return getTotalTimePlayed(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
  }

  private static long getTotalTimePlayed(SharedPreferences prefs) {
    return prefs.getLong(KEY_TOTAL_TIME_PLAYED, 0);
  }
}
