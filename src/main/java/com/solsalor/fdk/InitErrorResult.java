/*
 * Error type for application init, carrying a message text.
 */
package com.solsalor.fdk;

public class InitErrorResult extends ErrorResult {

  InitErrorResult(String message) {
    super(message);
  }
}
