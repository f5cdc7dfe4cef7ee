/*
 * Launches a target Intent for a result and turns the reply into an event on the shared EventBus,
 * then closes itself. onCreate reads the start time, mode, target and request code from the
 * extras. onActivityResult then chooses the event type by request code.
 */
package com.solsalor.fdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solsalor.fdk.activity.event.InitFinishedEvent;
import com.solsalor.fdk.activity.event.PurchaseFinishedEvent;
import com.solsalor.fdk.eventbus.EventBus;

/**
 * Activity used to invoke and receive responses from startup flows and purchases.
 * It handles the response from these actions.
 */
public class FlexionProxyActivity extends Activity {

  private long start;
  private String mode;

  /**
   * Only the reply's extras travel with the purchase event; a null Intent yields null extras.
   */
  private void sendPurchaseFlowResultEvent(int resultCode, Intent intent) {
    EventBus.getInstance().post(new PurchaseFinishedEvent(start, resultCode,
        intent != null ? intent.getExtras() : null));
    finish();
  }

  private void sendStartupFlowResultEvent(int resultCode, Intent data) {
    EventBus.getInstance().post(new InitFinishedEvent(start, mode, resultCode, data));
    finish();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Codes other than these two are ignored, and the activity stays open.
    if (requestCode == 7531) {
      sendStartupFlowResultEvent(resultCode, data);
    } else if (requestCode == 7331) {
      sendPurchaseFlowResultEvent(resultCode, data);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    start = getIntent().getExtras().getLong("startupFlowStarted");
    mode = getIntent().getExtras().getString("startupFlowMode");

    Intent targetIntent = (Intent) getIntent().getExtras().get("TARGET_INTENT");
    // Without FDK_REQUEST_CODE, the startup-flow code is used, so the reply is reported as an
    // InitFinishedEvent.
    int requestCode = getIntent().getIntExtra("FDK_REQUEST_CODE", 7531);
    if (null != targetIntent) {
      startActivityForResult(targetIntent, requestCode);
    }
  }

}
