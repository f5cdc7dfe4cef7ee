/*
 * BillingService implements this and reports an error until the store startup flow has finished.
 */
package com.solsalor.fdk;

public interface BillingServiceInternal {

  void queryIncompletePurchasesInternal(
      ResultHandler<QueryIncompletePurchasesSuccessResult> successHandler,
      ResultHandler<QueryIncompletePurchasesErrorResult> errorHandler);
}
