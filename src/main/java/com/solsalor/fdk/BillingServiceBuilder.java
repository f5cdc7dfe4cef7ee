/*
 * Implements every step interface, so the chained calls itemDefinitions, purchaseListener,
 * onSuccess and onError, in the order their return types force, fill the fields that start()
 * reads. start() checks the process-wide startup flag, then builds the BillingService, which asks
 * the store for the items, and hands it to the success handler together with its items and the
 * incomplete purchases.
 */
package com.solsalor.fdk;

import android.app.Activity;

import com.solsalor.fdk.step.BillingServiceErrorStep;
import com.solsalor.fdk.step.BillingServiceItemDefinitionsStep;
import com.solsalor.fdk.step.BillingServicePurchaseListenerStep;
import com.solsalor.fdk.step.BillingServiceSuccessStep;
import com.solsalor.fdk.step.StartStep;

import java.util.List;

/**
 * Intermediate object that holds the billing service settings and callbacks and creates the
 * service when {@link BillingServiceBuilder#start()} is called
 */
class BillingServiceBuilder implements BillingServiceItemDefinitionsStep,
    BillingServicePurchaseListenerStep, BillingServiceSuccessStep, BillingServiceErrorStep,
    StartStep {

  /**
   * Passed on to the BillingService, which launches purchase screens from it.
   */
  private final Activity activity;
  private List<ItemDefinition> itemDefinitions;
  private ResultHandler<PurchaseResult> purchaseListener;
  private ResultHandler<BillingServiceSuccessResult> successHandler;
  private ResultHandler<BillingServiceErrorResult> errorHandler;

  BillingServiceBuilder(Activity activity) {
    this.activity = activity;
  }

  public BillingServicePurchaseListenerStep itemDefinitions(List<ItemDefinition> itemDefinitions) {
    this.itemDefinitions = itemDefinitions;
    return this;
  }

  public BillingServiceSuccessStep purchaseListener(ResultHandler<PurchaseResult> purchaseListener) {
    this.purchaseListener = purchaseListener;
    return this;
  }

  public BillingServiceErrorStep onSuccess(
      ResultHandler<BillingServiceSuccessResult> successHandler) {
    this.successHandler = successHandler;
    return this;
  }

  public StartStep onError(ResultHandler<BillingServiceErrorResult> errorHandler) {
    this.errorHandler = errorHandler;
    return this;
  }

  /**
   * Billing is served only after the store startup flow has finished.
   */
  @Override
  public void start() {
    // When the flow has not finished, only the error handler runs and no service is created.
    if (!CoreService.startupFlowFinished) {
      errorHandler.handle(new BillingServiceErrorResult("Startup flow not finished."));
      return;
    }
    BillingService billingService = new BillingService(activity, itemDefinitions, purchaseListener);
    // The incomplete purchases are read from the store app here, right after the service loaded
    // its items.
    successHandler.handle(new BillingServiceSuccessResult(billingService,
        billingService.getItems(), billingService.getIncompletePurchases()));
  }
}
