/*
 * Gathers success and error callbacks for an incomplete-purchase query and forwards both to the
 * billing module, which does the actual work. It needs no context, and the chain runs onSuccess,
 * onError, start, with each step returning this.
 */
package com.solsalor.fdk;

import com.solsalor.fdk.step.QueryIncompletePurchasesErrorStep;
import com.solsalor.fdk.step.QueryIncompletePurchasesSuccessStep;
import com.solsalor.fdk.step.StartStep;

/**
 * Intermediate object that holds query incomplete purchases callbacks and starts the whole process
 * when {@link QueryIncompletePurchasesBuilder#start()} is called
 */
public class QueryIncompletePurchasesBuilder implements QueryIncompletePurchasesErrorStep,
    QueryIncompletePurchasesSuccessStep, StartStep {

  private final BillingServiceInternal billingModule;
  private ResultHandler<QueryIncompletePurchasesErrorResult> errorHandler;
  private ResultHandler<QueryIncompletePurchasesSuccessResult> successHandler;

  public QueryIncompletePurchasesBuilder(BillingServiceInternal billingModule) {
    this.billingModule = billingModule;
  }

  /**
   * A null handler becomes a no-op lambda, so the billing module gets a callable object for this
   * slot.
   */
  public StartStep onError(ResultHandler<QueryIncompletePurchasesErrorResult> errorHandler) {
    errorHandler = errorHandler == null ? result -> {
      // NOP
    } : errorHandler;
    this.errorHandler = errorHandler;
    return this;
  }

  public QueryIncompletePurchasesErrorStep onSuccess(
      ResultHandler<QueryIncompletePurchasesSuccessResult> successHandler) {
    successHandler = successHandler == null ? result -> {
      // NOP
    } : successHandler;
    this.successHandler = successHandler;
    return this;
  }

  @Override
  public void start() {
    // If onSuccess or onError was skipped, the matching field is still null when it is passed
    // here.
    billingModule.queryIncompletePurchasesInternal(successHandler, errorHandler);
  }
}
