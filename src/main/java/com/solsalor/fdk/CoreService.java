package com.solsalor.fdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.solsalor.fdk.activity.FlexionProxyActivity;
import com.solsalor.fdk.activity.event.InitFinishedEvent;
import com.solsalor.fdk.eventbus.EventBus;

import flexionstore.FlexionStoreApp;

/**
 * Core module that FLX creates. The state is kept for the process, as modules are created per
 * call: the channel can be read once the application is initialized, and billing is served once
 * the startup flow has finished.
 */
class CoreService implements CoreServiceInternal {

  /**
   * Static because FLX creates a new CoreService for each call. The values last for the process.
   */
  static boolean applicationInitialized;
  static boolean startupFlowFinished;

  @Override
  public void initApplication(Context context, ResultHandler<InitSuccessResult> successHandler,
      ResultHandler<InitErrorResult> errorHandler) {
    // Always succeeds, and from here on getCurrentChannelInfo stops throwing.
    applicationInitialized = true;
    successHandler.handle(new InitSuccessResult());
  }

  /**
   * Opens the store startup screen through FlexionProxyActivity; the flow ends with its
   * InitFinishedEvent.
   */
  @Override
  public void initStartupFlow(Activity activity,
      ResultHandler<InitStartupFlowSuccessResult> successHandler,
      ResultHandler<InitStartupFlowErrorResult> errorHandler) {
    // Registered before the activity starts, so the result event cannot arrive before the
    // subscriber.
    EventBus.getInstance().register(new EventBus.Subscriber() {
      @Override
      public void onEvent(Object event) {
        // Other events pass through, and the subscriber stays until the first InitFinishedEvent.
        if (!(event instanceof InitFinishedEvent)) {
          return;
        }
        EventBus.getInstance().unregister(this);
        int resultCode = ((InitFinishedEvent) event).getResultCode();
        // A later flow that ends without RESULT_OK sets this back to false, and billing is refused
        // again.
        startupFlowFinished = resultCode == Activity.RESULT_OK;
        if (startupFlowFinished) {
          successHandler.handle(new InitStartupFlowSuccessResult());
        } else {
          errorHandler.handle(
              new InitStartupFlowErrorResult("Startup flow ended with result code " + resultCode));
        }
      }
    });
    // The proxy is given the store's startup intent and the start time in milliseconds since the
    // epoch.
    activity.startActivity(new Intent(activity, FlexionProxyActivity.class)
        .putExtra("TARGET_INTENT", FlexionStoreApp.startupIntent(activity))
        .putExtra("startupFlowStarted", System.currentTimeMillis()));
  }
}
