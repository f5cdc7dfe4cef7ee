/*
 * Carries the result code text when the store startup flow ends without RESULT_OK.
 */
package com.solsalor.fdk;

public class InitStartupFlowErrorResult extends ErrorResult {

  InitStartupFlowErrorResult(String message) {
    super(message);
  }
}
