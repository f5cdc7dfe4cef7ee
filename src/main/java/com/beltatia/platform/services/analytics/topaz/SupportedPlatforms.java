package com.beltatia.platform.services.analytics.topaz;

/**
 * The store platform the game runs on; it is named in every upload.
 */
public enum SupportedPlatforms {
  /**
   * The constant's name is sent in the upload header, so renaming one changes the data sent.
   */
  GOOGLE,
  AMAZON,
  XIAOMI
}
