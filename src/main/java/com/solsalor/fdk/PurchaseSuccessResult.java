/*
 * Success result type for a purchase; it holds no data.
 */
package com.solsalor.fdk;

public class PurchaseSuccessResult {
}
