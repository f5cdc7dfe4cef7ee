/*
 * Takes the purchase error handler; the returned StartStep starts the purchase.
 */
package com.solsalor.fdk.step;

import com.solsalor.fdk.PurchaseErrorResult;
import com.solsalor.fdk.ResultHandler;

public interface PurchaseErrorStep {
  StartStep onError(ResultHandler<PurchaseErrorResult> errorHandler);
}
