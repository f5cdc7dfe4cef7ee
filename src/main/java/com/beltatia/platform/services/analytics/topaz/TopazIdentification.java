/*
 * Holds the three identity strings supplied at construction and offers static helpers that
 * describe the device. These report free bytes on the data partition, the English name of the
 * default language, and the current offset from UTC in seconds.
 */
package com.beltatia.platform.services.analytics.topaz;

import android.os.Environment;
import android.os.StatFs;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class TopazIdentification {
  private final String activationDate;
  private final String firstInstallId;
  private final String currentInstallId;

  public TopazIdentification(
      String activationDate,
      String firstInstallId,
      String currentInstallId
  ) {
    this.activationDate = activationDate;
    this.firstInstallId = firstInstallId;
    this.currentInstallId = currentInstallId;
  }

  static String getAvailableMemory() {
    StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
    // Both factors are widened to long before multiplying, so large partitions do not overflow
    // int. For example, 4096 × 1,000,000 = 4,096,000,000 fits only in a long.
    long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
    // Locale.US keeps the digits ASCII, whatever the default locale is.
    return String.format(Locale.US, "%d", bytesAvailable);
  }

  /**
   * Returns the English name of the default locale's language, with its first letter in upper case.
   */
  static String getLocaleLanguage() {
    String language = Locale.getDefault().getDisplayLanguage(Locale.US);
    return language.substring(0, 1).toUpperCase() + language.substring(1);
  }

  static int getTimezoneOffsetFromUTC() {
    Calendar calendar = Calendar.getInstance();
    TimeZone timeZone = calendar.getTimeZone();
    // The offset is taken at the current instant, so daylight saving is included. For UTC+2 it is
    // 7,200,000 ms, which the next line turns into 7200.
    int gmtOffset = timeZone.getOffset(calendar.getTime().getTime());
    return gmtOffset / 1000;
  }

  public String getFirstInstallId() {
    return firstInstallId;
  }

  public String getCurrentInstallId() {
    return currentInstallId;
  }

  public String getActivationDate() {
    return activationDate;
  }
}
