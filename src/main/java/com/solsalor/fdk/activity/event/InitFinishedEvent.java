package com.solsalor.fdk.activity.event;

import android.content.Intent;

/**
 * Posted when the store startup flow started at {@code start} returns.
 */
public class InitFinishedEvent {

  private final long start;
  private final String mode;
  /**
   * Leaving the startup screen gives 0 (RESULT_CANCELED), and purchases are then disabled.
   */
  private final int resultCode;
  private final Intent data;

  public InitFinishedEvent(long start, String mode, int resultCode, Intent data) {
    this.start = start;
    this.mode = mode;
    this.resultCode = resultCode;
    this.data = data;
  }

  public int getResultCode() {
    return resultCode;
  }
}
