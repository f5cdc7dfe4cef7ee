package com.beltatia.platform.services.analytics.topaz;

import java.util.Map;

/**
 * Builds the HTTP headers sent with each upload; asked again for every upload.
 */
public interface SessionHeaderCreator {
  /**
   * Returned entries replace any upload headers of the same name set before them.
   */
  Map<String, String> createHeader();
}
