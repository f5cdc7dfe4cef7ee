package com.solsalor.fdk;

import android.app.Activity;
import android.content.Context;

/**
 * The core module: application init and the store startup flow.
 */
interface CoreServiceInternal {

  /**
   * CoreService reports success at once here; initStartupFlow answers only when the startup screen
   * ends.
   */
  void initApplication(Context context, ResultHandler<InitSuccessResult> successHandler,
      ResultHandler<InitErrorResult> errorHandler);

  void initStartupFlow(Activity activity,
      ResultHandler<InitStartupFlowSuccessResult> successHandler,
      ResultHandler<InitStartupFlowErrorResult> errorHandler);
}
