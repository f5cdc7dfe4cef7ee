package com.solsalor.fdk;

import android.os.Bundle;

import java.util.Date;

/**
 * A paid purchase, read from the data the store app hands back with it.
 */
public class Purchase {

  private final Bundle data;
  private final Item item;

  Purchase(Bundle data, Item item) {
    this.data = data;
    this.item = item;
  }

  public String getOrderId() {
    return data.getString("orderId");
  }

  /**
   * Null when the store app returned no item for the purchase's id.
   */
  public Item getItem() {
    return item;
  }

  public Date getPurchaseTime() {
    // A missing "purchaseTime" reads as 0, which gives the epoch.
    return new Date(data.getLong("purchaseTime"));
  }

  public String getPurchaseJson() {
    return data.getString("purchaseJson");
  }

  /**
   * Empty when the store handed the purchase back unsigned.
   */
  public String getSignature() {
    return data.getString("signature", "");
  }
}
