/*
 * Result codes a PurchaseResult carries: success, incomplete, pending, user cancelled or error.
 */
package com.solsalor.fdk;

public enum PurchaseResultCode {
  SUCCESS,
  INCOMPLETE,
  PENDING,
  USER_CANCELLED,
  ERROR
}
