/*
 * Takes the startup flow error handler; the returned StartStep then starts the flow.
 */
package com.solsalor.fdk.step;

import com.solsalor.fdk.InitStartupFlowErrorResult;
import com.solsalor.fdk.ResultHandler;

public interface InitStartupFlowErrorStep {
  StartStep onError(ResultHandler<InitStartupFlowErrorResult> errorHandler);
}
