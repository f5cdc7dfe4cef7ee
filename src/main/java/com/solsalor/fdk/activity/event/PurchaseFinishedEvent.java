package com.solsalor.fdk.activity.event;

import android.os.Bundle;

/**
 * Posted when the store purchase screen returns; extras hold what the store handed back.
 */
public class PurchaseFinishedEvent {

  private final long start;
  private final int resultCode;
  /**
   * Expect null here, because the store's purchase screen may hand back no data at all.
   */
  private final Bundle extras;

  public PurchaseFinishedEvent(long start, int resultCode, Bundle extras) {
    this.start = start;
    this.resultCode = resultCode;
    this.extras = extras;
  }

  public int getResultCode() {
    return resultCode;
  }

  public Bundle getExtras() {
    return extras;
  }
}
