/*
 * Takes the startup flow success handler, then leads to the startup flow error stage.
 */
package com.solsalor.fdk.step;

import com.solsalor.fdk.InitStartupFlowSuccessResult;
import com.solsalor.fdk.ResultHandler;

public interface InitStartupFlowSuccessStep {
  InitStartupFlowErrorStep onSuccess(ResultHandler<InitStartupFlowSuccessResult> successHandler);
}
