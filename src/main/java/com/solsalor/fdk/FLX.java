package com.solsalor.fdk;

import android.app.Activity;
import android.content.Context;

import com.solsalor.fdk.step.BillingServiceItemDefinitionsStep;
import com.solsalor.fdk.step.InitContextStep;
import com.solsalor.fdk.step.InitStartupFlowContextStep;

import flexionstore.FlexionStoreApp;

/**
 * Entry point of the SDK: application init, the store startup flow, the billing service and the
 * channel the application is distributed through.
 */
public final class FLX {

  /**
   * A new CoreService for each call. Its state is static, so nothing is lost between calls.
   */
  private static final ModuleProvider<CoreServiceInternal> CORE_MODULE_PROVIDER =
      context -> new CoreService();

  private FLX() {
  }

  public static InitContextStep initApplication() {
    return new InitBuilder(CORE_MODULE_PROVIDER);
  }

  public static InitStartupFlowContextStep initStartupFlow() {
    return new InitStartupFlowBuilder(CORE_MODULE_PROVIDER);
  }

  public static BillingServiceItemDefinitionsStep createBillingService(Activity activity) {
    // No startup check is made here; BillingServiceBuilder.start makes it.
    return new BillingServiceBuilder(activity);
  }

  /**
   * Throws slho until the application is initialized.
   */
  public static ChannelInfo getCurrentChannelInfo(Context context) throws slho {
    // Only the flag set by initApplication is read; the startup flow does not need to have
    // finished.
    if (!CoreService.applicationInitialized) {
      throw new slho();
    }
    return new ChannelInfo(FlexionStoreApp.getChannelName(),
        FlexionStoreApp.getStorePageUri(context));
  }
}
