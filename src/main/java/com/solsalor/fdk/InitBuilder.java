/*
 * Collects a Context and init callbacks through a chain of step interfaces, then hands them to the
 * core module in one call. The return types fix the order as context, onSuccess, onError, start,
 * and each setter returns this, so the same object travels the whole chain.
 */
package com.solsalor.fdk;

import android.content.Context;

import com.solsalor.fdk.step.InitContextStep;
import com.solsalor.fdk.step.InitErrorStep;
import com.solsalor.fdk.step.InitSuccessStep;
import com.solsalor.fdk.step.StartStep;

/**
 * Intermediate object that holds init callbacks and starts the whole process
 * when {@link InitBuilder#start()} is called
 */
class InitBuilder implements InitContextStep, InitErrorStep, InitSuccessStep, StartStep {

  private final ModuleProvider<CoreServiceInternal> coreModuleProvider;
  private ResultHandler<InitErrorResult> errorHandler;
  private ResultHandler<InitSuccessResult> successHandler;
  private Context context;

  InitBuilder(ModuleProvider<CoreServiceInternal> coreModuleProvider) {
    this.coreModuleProvider = coreModuleProvider;
  }

  public InitSuccessStep context(Context context) {
    this.context = context;
    return this;
  }

  /**
   * A null handler is replaced with a no-op, so initApplication always receives a callable object
   * for this slot.
   */
  public StartStep onError(ResultHandler<InitErrorResult> errorHandler) {
    errorHandler = errorHandler == null ? result -> {
      // NOP
    } : errorHandler;
    this.errorHandler = errorHandler;
    return this;
  }

  public InitErrorStep onSuccess(ResultHandler<InitSuccessResult> successHandler) {
    successHandler = successHandler == null ? result -> {
      // NOP
    } : successHandler;
    this.successHandler = successHandler;
    return this;
  }

  @Override
  public void start() {
    // The context is needed both to create the core module and to initialise it, so its absence
    // fails before either step runs.
    if (context == null) {
      throw new IllegalArgumentException("Context cannot be null.");
    }
    coreModuleProvider.create(context).initApplication(context, successHandler, errorHandler);
  }
}
