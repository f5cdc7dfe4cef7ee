package com.solsalor.fdk;

import flexionstore.FlexionStoreApp;

/**
 * Outcome of a purchase: the purchase itself only when the store took the payment (SUCCESS,
 * PENDING, INCOMPLETE), otherwise null.
 */
public class PurchaseResult {

  private final PurchaseResultCode resultCode;
  private final ItemDefinition itemDefinition;
  private final Purchase purchase;
  private final String description;

  /**
   * Package-private, so only this package builds results.
   */
  PurchaseResult(PurchaseResultCode resultCode, ItemDefinition itemDefinition, Purchase purchase,
      String description) {
    this.resultCode = resultCode;
    this.itemDefinition = itemDefinition;
    this.purchase = purchase;
    this.description = description;
  }

  public PurchaseResultCode getResultCode() {
    return resultCode;
  }

  public ItemDefinition getItemDefinition() {
    return itemDefinition;
  }

  public Purchase getPurchase() {
    return purchase;
  }

  public String getDescription() {
    return description;
  }

  /**
   * Tells the store the item was delivered, so the purchase is no longer handed back as
   * incomplete.
   */
  public void finishTransaction() {
    // Call only when getPurchase() is non-null (SUCCESS, PENDING or INCOMPLETE). For the other
    // codes there is no order id to read.
    FlexionStoreApp.finish(purchase.getOrderId());
  }
}
