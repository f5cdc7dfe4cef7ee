package com.beltatia.platform.services.analytics.topaz;

/**
 * Switches for the Topaz session code.
 */
public final class Constants {
  /**
   * When true, the session logs what it stores and uploads.
   */
  public static boolean IS_LOGGABLE = false;

  /**
   * A private constructor, since only the static switch is meant to be used.
   */
  private Constants() {
  }
}
