package com.solsalor.fdk;

import android.content.Context;

/**
 * Creates a module from the context the builder was given.
 */
interface ModuleProvider<T> {
  /**
   * FLX's provider ignores the context and returns a new CoreService.
   */
  T create(Context context);
}
