/*
 * Takes the success handler for the incomplete purchases query, then leads to the query's error
 * stage, which is the last stage before start.
 */
package com.solsalor.fdk.step;

import com.solsalor.fdk.QueryIncompletePurchasesSuccessResult;
import com.solsalor.fdk.ResultHandler;

public interface QueryIncompletePurchasesSuccessStep {
  QueryIncompletePurchasesErrorStep onSuccess(
      ResultHandler<QueryIncompletePurchasesSuccessResult> successHandler);
}
