/*
 * Takes the init success handler, then leads to the init error stage.
 */
package com.solsalor.fdk.step;

import com.solsalor.fdk.InitSuccessResult;
import com.solsalor.fdk.ResultHandler;

public interface InitSuccessStep {
  InitErrorStep onSuccess(ResultHandler<InitSuccessResult> successHandler);
}
