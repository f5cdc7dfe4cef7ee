/*
 * Takes the handler for a successful billing service setup, then leads to the error stage.
 */
package com.solsalor.fdk.step;

import com.solsalor.fdk.BillingServiceSuccessResult;
import com.solsalor.fdk.ResultHandler;

public interface BillingServiceSuccessStep {
  BillingServiceErrorStep onSuccess(ResultHandler<BillingServiceSuccessResult> successHandler);
}
