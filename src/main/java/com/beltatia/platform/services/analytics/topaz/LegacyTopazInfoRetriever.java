package com.beltatia.platform.services.analytics.topaz;

import android.content.Context;
import android.content.SharedPreferences;

import com.beltatia.platform.PlatformIdentification;

/**
 * Reads what the Topaz sessions keep about this install: first install id, activation date, last
 * access date and session count (written by LocalyticsSession), and the advertising id.
 */
public final class LegacyTopazInfoRetriever {
  static final String PREFS_NAME = "topaz_install_info";
  static final String KEY_FIRST_INSTALL_ID = "first_install_id";
  static final String KEY_ACTIVATION_DATE = "activation_date";
  static final String KEY_LAST_ACCESS_DATE = "last_access_date";
  static final String KEY_SESSION_COUNT = "session_count";

  /**
   * volatile, because the TopazAdvertisingId thread writes it and other threads read it without a
   * lock.
   */
  private static volatile String advertisingId;
  /**
   * Boxed, so that null can mean "not decided yet in this process".
   */
  private static Boolean isFirstRun;

  private LegacyTopazInfoRetriever() {
  }

  /**
   * Notes whether this run is the first one (no session was ever opened before it) and fetches the
   * advertising id off the calling thread, since that lookup blocks.
   */
  public static void init(Context context) {
    final Context appContext = context.getApplicationContext();
    // Fixed here, so the answer does not depend on when a later caller first asks.
    legacyIsFirstRun(appContext);
    new Thread(new Runnable() {
      @Override
      public void run() {
        String adId = PlatformIdentification.getAdId(appContext);
        // An empty id is kept as null, so callers need to test only for null.
        advertisingId = adId.isEmpty() ? null : adId;
      }
    }, "TopazAdvertisingId").start();
  }

  /**
   * Null until init has fetched it, or when no advertising id is available.
   */
  public static String getLegacyAdvertisingId() {
    return advertisingId;
  }

  /**
   * Decided once per run, at the first call, so it stays true during the whole first run.
   */
  public static synchronized boolean legacyIsFirstRun(Context context) {
    if (isFirstRun == null) {
      // Each new session open raises the count, so 0 means no session was ever opened on this
      // install.
      isFirstRun = getSessionCount(context) == 0;
    }
    return isFirstRun;
  }

  public static long getSessionCount(Context context) {
    return prefs(context).getLong(KEY_SESSION_COUNT, 0);
  }

  public static String getLastAccessDate(Context context) {
    // Empty until the first session close has stored a date.
    return prefs(context).getString(KEY_LAST_ACCESS_DATE, "");
  }

  public static String getLegacyFirstInstallId(Context context) {
    // Empty until the first session open has stored an id.
    return prefs(context).getString(KEY_FIRST_INSTALL_ID, "");
  }

  public static String getActivationDate(Context context) {
    return prefs(context).getString(KEY_ACTIVATION_DATE, "");
  }

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }
}
