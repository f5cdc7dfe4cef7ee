/*
 * Takes the purchase success handler, then leads to the purchase error stage.
 */
package com.solsalor.fdk.step;

import com.solsalor.fdk.PurchaseSuccessResult;
import com.solsalor.fdk.ResultHandler;

public interface PurchaseSuccessStep {
  PurchaseErrorStep onSuccess(ResultHandler<PurchaseSuccessResult> successHandler);
}
