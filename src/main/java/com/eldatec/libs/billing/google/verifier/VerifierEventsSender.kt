/*
 * Turns receipt validation outcomes into BillingAnalytics calls, keyed by the purchase's product
 * and order ids, while sendFailedEvent takes a raw product id and message instead.
 */
package com.eldatec.libs.billing.google.verifier

import com.eldatec.libs.billing.BillingAnalytics
import com.eldatec.libs.billing.google.PurchaseCompat

internal class VerifierEventsSender(
    private val billingAnalytics: BillingAnalytics
) {

    fun sendSuccessEvents(purchase: PurchaseCompat, isPurchaseUpdate: Boolean) {
        billingAnalytics.onReceiptValidationSucceeded(purchase.productId, purchase.orderId)
        // Each success reports validation first, then reports either a restore for a purchase
        // update or a completed flow for a new purchase, never both.
        if (isPurchaseUpdate) {
            billingAnalytics.onPurchaseRestored(purchase.productId, purchase.orderId)
        } else {
            billingAnalytics.onPurchaseFlowCompleted(purchase.productId, purchase.orderId)
        }
    }

    fun sendDeniedEvent(purchase: PurchaseCompat) {
        billingAnalytics.onReceiptValidationDenied(purchase.productId, purchase.orderId)
    }

    fun sendFailedEvent(productId: String, message: String) {
        billingAnalytics.onReceiptValidationFailed(productId, message)
    }

}
