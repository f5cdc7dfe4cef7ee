/*
 * Takes the handler for purchase results, then leads to the billing service success stage.
 */
package com.solsalor.fdk.step;

import com.solsalor.fdk.PurchaseResult;
import com.solsalor.fdk.ResultHandler;

public interface BillingServicePurchaseListenerStep {
  BillingServiceSuccessStep purchaseListener(ResultHandler<PurchaseResult> purchaseListener);
}
