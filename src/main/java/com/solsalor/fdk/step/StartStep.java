package com.solsalor.fdk.step;

/**
 * Last step of every builder: starts the process with what the earlier steps gave.
 */
public interface StartStep {
  /**
   * Nothing runs until this is called; the earlier steps only record values.
   */
  void start();
}
