/*
 * Takes the Activity for the startup flow, then leads to its success stage.
 */
package com.solsalor.fdk.step;

import android.app.Activity;

public interface InitStartupFlowContextStep {
  InitStartupFlowSuccessStep activity(Activity activity);
}
