/*
 * Takes the init error handler; the returned StartStep starts initialization.
 */
package com.solsalor.fdk.step;

import com.solsalor.fdk.InitErrorResult;
import com.solsalor.fdk.ResultHandler;

public interface InitErrorStep {
  StartStep onError(ResultHandler<InitErrorResult> errorHandler);
}
