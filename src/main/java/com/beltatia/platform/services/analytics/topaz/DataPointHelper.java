package com.beltatia.platform.services.analytics.topaz;

import android.os.Build;

/**
 * Device data points put into the uploads.
 */
public final class DataPointHelper {
  private DataPointHelper() {
  }

  /**
   * This is the API level the device runs, not the app's target level.
   */
  public static int getApiLevel() {
    return Build.VERSION.SDK_INT;
  }
}
