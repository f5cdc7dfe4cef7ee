/*
 * First purchase builder stage: takes the developer payload text, then the success handler.
 */
package com.solsalor.fdk.step;

public interface PurchaseDeveloperPayloadStep {
  PurchaseSuccessStep developerPayload(String developerPayload);
}
