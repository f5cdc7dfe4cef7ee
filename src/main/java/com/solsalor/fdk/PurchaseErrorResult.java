/*
 * Error result for a purchase; it carries only the message passed on to ErrorResult.
 */
package com.solsalor.fdk;

public class PurchaseErrorResult extends ErrorResult {

  PurchaseErrorResult(String message) {
    super(message);
  }
}
