/*
 * Takes the billing service error handler; the returned StartStep begins the setup.
 */
package com.solsalor.fdk.step;

import com.solsalor.fdk.BillingServiceErrorResult;
import com.solsalor.fdk.ResultHandler;

public interface BillingServiceErrorStep {
  StartStep onError(ResultHandler<BillingServiceErrorResult> errorHandler);
}
