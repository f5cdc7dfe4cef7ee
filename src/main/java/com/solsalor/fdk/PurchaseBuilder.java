/*
 * The step methods fill the payload and handlers in chain order, then start() subscribes to the
 * EventBus before launching FlexionProxyActivity with the store purchase intent. The subscriber
 * ignores other events, unregisters at the first PurchaseFinishedEvent and passes it to
 * BillingService.onPurchaseFinished with the item definition.
 */
package com.solsalor.fdk;

import android.app.Activity;
import android.content.Intent;

import com.solsalor.fdk.activity.FlexionProxyActivity;
import com.solsalor.fdk.activity.event.PurchaseFinishedEvent;
import com.solsalor.fdk.eventbus.EventBus;
import com.solsalor.fdk.step.PurchaseDeveloperPayloadStep;
import com.solsalor.fdk.step.PurchaseErrorStep;
import com.solsalor.fdk.step.PurchaseSuccessStep;
import com.solsalor.fdk.step.StartStep;

import flexionstore.FlexionStoreApp;

/**
 * Intermediate object that holds purchase callbacks and opens the store purchase screen when
 * {@link PurchaseBuilder#start()} is called. The success handler tells that the screen was
 * opened; the outcome goes to the billing service's purchase listener.
 */
class PurchaseBuilder implements PurchaseDeveloperPayloadStep, PurchaseSuccessStep,
    PurchaseErrorStep, StartStep {

  private final Activity activity;
  private final BillingService billingService;
  private final ItemDefinition itemDefinition;
  /**
   * Handed to the store purchase intent as given, null included.
   */
  private String developerPayload;
  private ResultHandler<PurchaseSuccessResult> successHandler;
  private ResultHandler<PurchaseErrorResult> errorHandler;

  PurchaseBuilder(Activity activity, BillingService billingService,
      ItemDefinition itemDefinition) {
    this.activity = activity;
    this.billingService = billingService;
    this.itemDefinition = itemDefinition;
  }

  public PurchaseSuccessStep developerPayload(String developerPayload) {
    this.developerPayload = developerPayload;
    return this;
  }

  public PurchaseErrorStep onSuccess(ResultHandler<PurchaseSuccessResult> successHandler) {
    this.successHandler = successHandler;
    return this;
  }

  public StartStep onError(ResultHandler<PurchaseErrorResult> errorHandler) {
    this.errorHandler = errorHandler;
    return this;
  }

  @Override
  public void start() {
    // Without a finished startup flow only the error handler runs and no screen opens.
    if (!CoreService.startupFlowFinished) {
      errorHandler.handle(new PurchaseErrorResult("Startup flow not finished."));
      return;
    }
    // Registered before the screen is launched, so the listener is in place before the store can
    // report.
    EventBus.getInstance().register(new EventBus.Subscriber() {
      @Override
      public void onEvent(Object event) {
        if (event instanceof PurchaseFinishedEvent) {
          // Unregistering first keeps one start() from also handling a later purchase's event.
          EventBus.getInstance().unregister(this);
          billingService.onPurchaseFinished(itemDefinition, (PurchaseFinishedEvent) event);
        }
      }
    });
    // FlexionProxyActivity receives the store's own purchase intent under TARGET_INTENT together
    // with a fixed request code.
    activity.startActivity(new Intent(activity, FlexionProxyActivity.class)
        .putExtra("TARGET_INTENT",
            FlexionStoreApp.purchaseIntent(activity, itemDefinition.getItemId(), developerPayload))
        .putExtra("FDK_REQUEST_CODE", 7331));
    successHandler.handle(new PurchaseSuccessResult());
  }
}
