/*
 * Acknowledges a completed purchase through the billing client, then records it locally and
 * notifies the caller. On failure it reports the error to analytics and reschedules the same call
 * through the retry handler. billingClient must be assigned before acknowledgePurchase runs. On
 * success, the retry wait is reset, the purchase is marked acknowledged and stored, and only then
 * is the callback invoked.
 */
package com.eldatec.libs.billing.google

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.eldatec.libs.billing.BillingAnalytics
import com.eldatec.libs.core.Logger

internal class PurchaseAcknowledger(
    private val billingAnalytics: BillingAnalytics,
    private val retryHandler: RetryHandler,
    private val purchasedProductsManager: PurchasedProductsManager,
) {

    /**
     * Reading this lateinit property before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var billingClient: BillingClient

    fun acknowledgePurchase(purchase: PurchaseCompat, onPurchaseAcknowledged: () -> Unit) {
        // A purchase that is already acknowledged, or in any state but PURCHASED (for example
        // PENDING), returns here without invoking the callback.
        if (purchase.isAcknowledged || purchase.purchaseState != PurchaseCompat.Companion.PURCHASED) {
            // Purchase already acknowledged or still not purchased
            return
        }

        Logger.log(this, "acknowledging purchase ${purchase.productId}")
        val acknowledgePurchaseParams: AcknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.token)
            .build()

        billingClient.acknowledgePurchase(
            acknowledgePurchaseParams,
            AcknowledgePurchaseResponseListener {
                if (it.responseCode == BillingClient.BillingResponseCode.OK) {
                    Logger.log(this@PurchaseAcknowledger, "purchase acknowledged: ${purchase.productId}")
                    retryHandler.resetWaitTime()
                    billingAnalytics.onPurchaseAcknowledged(purchase.productId)
                    // Setting the flag before storing means a later call with the same object
                    // stops at the guard above.
                    purchase.isAcknowledged = true

                    purchasedProductsManager.addPurchase(purchase)
                    onPurchaseAcknowledged()
                } else {
                    billingAnalytics.onPurchaseAcknowledgedFailed(purchase.productId, it.responseCode, it.debugMessage)
                    // The retry re-enters this method with the same purchase and callback, so the
                    // guard is checked again before each attempt.
                    retryHandler.retry { acknowledgePurchase(purchase, onPurchaseAcknowledged) }
                }
            }
        )
    }
}
