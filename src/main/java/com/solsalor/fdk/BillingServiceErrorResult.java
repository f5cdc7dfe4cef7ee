/*
 * Carries the message start() reports when billing cannot be created yet.
 */
package com.solsalor.fdk;

public class BillingServiceErrorResult extends ErrorResult {

  BillingServiceErrorResult(String message) {
    super(message);
  }
}
