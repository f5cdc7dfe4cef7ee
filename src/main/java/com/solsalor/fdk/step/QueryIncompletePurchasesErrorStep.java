/*
 * Takes the error handler for the incomplete purchases query; the returned StartStep then runs the
 * query.
 */
package com.solsalor.fdk.step;

import com.solsalor.fdk.QueryIncompletePurchasesErrorResult;
import com.solsalor.fdk.ResultHandler;

public interface QueryIncompletePurchasesErrorStep {
  StartStep onError(ResultHandler<QueryIncompletePurchasesErrorResult> errorHandler);
}
