/*
 * Follows the same chained-builder pattern as init, but for the startup flow. An Activity and the
 * success and error callbacks are gathered, then passed to the core module's initStartupFlow. The
 * return types enforce the order activity, onSuccess, onError, start, and every step returns this.
 */
package com.solsalor.fdk;

import android.app.Activity;

import com.solsalor.fdk.step.InitStartupFlowContextStep;
import com.solsalor.fdk.step.InitStartupFlowErrorStep;
import com.solsalor.fdk.step.InitStartupFlowSuccessStep;
import com.solsalor.fdk.step.StartStep;

/**
 * Intermediate object that holds startup flow callbacks and starts the whole process
 * when {@link InitStartupFlowBuilder#start()} is called
 */
class InitStartupFlowBuilder implements InitStartupFlowContextStep, InitStartupFlowErrorStep,
    InitStartupFlowSuccessStep, StartStep {

  private final ModuleProvider<CoreServiceInternal> moduleProvider;
  private ResultHandler<InitStartupFlowErrorResult> errorHandler;
  private ResultHandler<InitStartupFlowSuccessResult> successHandler;
  private Activity activity;

  InitStartupFlowBuilder(ModuleProvider<CoreServiceInternal> moduleProvider) {
    this.moduleProvider = moduleProvider;
  }

  public InitStartupFlowSuccessStep activity(Activity activity) {
    this.activity = activity;
    return this;
  }

  /**
   * Replacing null with a no-op lambda lets callers pass null to ignore errors, without the module
   * receiving a null handler.
   */
  public StartStep onError(ResultHandler<InitStartupFlowErrorResult> errorHandler) {
    errorHandler = errorHandler == null ? result -> {
      // NOP
    } : errorHandler;
    this.errorHandler = errorHandler;
    return this;
  }

  public InitStartupFlowErrorStep onSuccess(
      ResultHandler<InitStartupFlowSuccessResult> successHandler) {
    successHandler = successHandler == null ? result -> {
      // NOP
    } : successHandler;
    this.successHandler = successHandler;
    return this;
  }

  @Override
  public void start() {
    // The Activity is used both to create the module and to run the flow, so a missing one fails
    // before any module is built.
    if (activity == null) {
      throw new IllegalArgumentException("Context cannot be null.");
    }
    moduleProvider.create(activity).initStartupFlow(activity, successHandler, errorHandler);
  }
}
