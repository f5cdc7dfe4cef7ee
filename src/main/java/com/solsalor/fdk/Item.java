package com.solsalor.fdk;

import android.os.Bundle;

/**
 * An item as the store sells it, read from the data the store app hands back.
 */
public class Item {

  private final Bundle data;

  Item(Bundle data) {
    this.data = data;
  }

  public String getId() {
    return data.getString("id");
  }

  public String getTitle() {
    return data.getString("title");
  }

  public String getPrice() {
    return data.getString("price");
  }

  /**
   * In millionths of the currency unit: 1990000 is 1.99. A missing key gives 0.
   */
  public long getPriceAmountMicros() {
    return data.getLong("priceAmountMicros");
  }

  public String getPriceCurrencyCode() {
    return data.getString("priceCurrencyCode");
  }
}
