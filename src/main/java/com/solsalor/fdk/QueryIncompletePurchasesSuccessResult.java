package com.solsalor.fdk;

import java.util.List;

public class QueryIncompletePurchasesSuccessResult {

  private final List<PurchaseResult> purchases;

  QueryIncompletePurchasesSuccessResult(List<PurchaseResult> purchases) {
    // The caller's list is stored and returned as is, with no copy.
    this.purchases = purchases;
  }

  /**
   * Purchases the store holds as paid but not yet finished, each with result code INCOMPLETE.
   */
  public List<PurchaseResult> getPurchases() {
    return purchases;
  }
}
