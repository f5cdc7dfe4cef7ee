/*
 * Error result for the incomplete purchases query; it carries only a message.
 */
package com.solsalor.fdk;

public class QueryIncompletePurchasesErrorResult extends ErrorResult {

  QueryIncompletePurchasesErrorResult(String message) {
    super(message);
  }
}
