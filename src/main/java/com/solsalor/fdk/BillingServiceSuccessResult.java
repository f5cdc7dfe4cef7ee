package com.solsalor.fdk;

import java.util.List;

public class BillingServiceSuccessResult {

  private final BillingService billingService;
  private final List<Item> items;
  private final List<PurchaseResult> purchases;

  BillingServiceSuccessResult(BillingService billingService, List<Item> items,
      List<PurchaseResult> purchases) {
    // The lists are kept as given; they are not copied here.
    this.billingService = billingService;
    this.items = items;
    this.purchases = purchases;
  }

  /**
   * The same instance that produced these lists; use it to purchase and refresh.
   */
  public BillingService getBillingService() {
    return billingService;
  }

  /**
   * The store items found for the item definitions; definitions the store does not sell are left
   * out.
   */
  public List<Item> getItems() {
    return items;
  }

  /**
   * Purchases the store holds as paid but not yet finished, each with result code INCOMPLETE.
   */
  public List<PurchaseResult> getPurchases() {
    return purchases;
  }
}
