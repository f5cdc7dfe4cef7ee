package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.eldatec.libs.core.Logger

/**
 * Acknowledges Google Play purchases, retrying failed attempts through the retry helper until one
 * succeeds.
 */
internal class PurchaseAcknowledger(
    private val retryHelper: RetryHelper,
) {

    /**
     * Must be assigned before acknowledgePurchase is called.
     */
    lateinit var billingClient: BillingClient

    /**
     * The callback may run much later on the retry executor's thread. A pending purchase returns
     * without ever calling it.
     */
    fun acknowledgePurchase(purchase: GooglePurchase, onPurchaseAcknowledged: () -> Unit) {
        // A purchase acknowledged earlier needs no call and is done at once.
        if (purchase.acknowledged) {
            onPurchaseAcknowledged()
            return
        }
        // Not purchased yet (pending): it can't be acknowledged
        if (purchase.purchaseState != GooglePurchase.PURCHASED) return

        Logger.log(this, "acknowledging purchase ${purchase.sku}")
        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.token)
            .build()

        billingClient.acknowledgePurchase(
            acknowledgePurchaseParams,
            AcknowledgePurchaseResponseListener {
                if (it.responseCode == BillingClient.BillingResponseCode.OK) {
                    Logger.log(this@PurchaseAcknowledger, "purchase acknowledged: ${purchase.sku}")
                    // The key is shared by all purchases, so after this success the next failure
                    // of any purchase starts again at 1 second.
                    retryHelper.resetWaitTime(RETRY_KEY)
                    purchase.acknowledged = true
                    onPurchaseAcknowledged()
                } else {
                    Logger.log(this@PurchaseAcknowledger, "acknowledge failed: ${it.debugMessage}")
                    // The whole call is repeated, so a purchase marked acknowledged in the
                    // meantime stops at the first check.
                    retryHelper.retryInfinitely(RETRY_KEY) {
                        acknowledgePurchase(purchase, onPurchaseAcknowledged)
                    }
                }
            }
        )
    }

    private companion object {
        const val RETRY_KEY = "acknowledgePurchase"
    }
}
