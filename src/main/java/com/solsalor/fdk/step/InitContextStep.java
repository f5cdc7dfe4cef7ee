/*
 * Takes the Android Context for init, then leads to the success stage.
 */
package com.solsalor.fdk.step;

import android.content.Context;

public interface InitContextStep {
  InitSuccessStep context(Context context);
}
