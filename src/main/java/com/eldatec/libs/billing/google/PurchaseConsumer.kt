/*
 * Schedules consumption of store purchases through the billing client and stops the same purchase
 * token from being consumed twice at once. getConsumeRunnable records the token in an in-flight
 * set and returns a Runnable, which the caller must run to send the consume request. A duplicate
 * request is reported as a failed consume and yields null. The response listener clears the token.
 * On success it removes the purchase from the purchased-products manager and notifies analytics
 * and the listener; on failure it re-sends the request through the retry handler.
 */
package com.eldatec.libs.billing.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.eldatec.libs.billing.BillingAnalytics
import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.ConsumeInfo
import com.eldatec.libs.core.Logger

internal class PurchaseConsumer(
    private val billingClient: BillingClient,
    private val billingAnalytics: BillingAnalytics,
    private val billingListener: BillingListener,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val retryHandler: RetryHandler
) {
    /**
     * Tokens with a consume request in flight: a token is added when its Runnable is built and
     * removed when any response for it arrives.
     */
    private val tokensToBeConsumed = mutableSetOf<String>()

    fun getConsumeRunnable(purchase: PurchaseCompat): Runnable? {
        return consumeAsync(purchase)
    }

    /**
     * Synchronized so the check and the add on the token set act as one step for concurrent
     * callers.
     */
    @Synchronized
    private fun consumeAsync(purchase: PurchaseCompat): Runnable? {
        if (isAlreadyConsuming(purchase.token, purchase.productId, purchase.orderId))
            return null
        tokensToBeConsumed.add(purchase.token)
        retryHandler.resetWaitTime()
        val onConsumeListener = getConsumeListener(purchase)
        return Runnable { consumePurchase(purchase.token, onConsumeListener) }
    }

    private fun getConsumeListener(purchase: PurchaseCompat): ConsumeResponseListener {
        return ConsumeResponseListener { billingResult, _ ->
            run {
                Logger.log(purchase, "onConsumeResponse resultCode: ${BillingResponse.getByCode(billingResult.responseCode).label}")
                // Removed before the result is checked, so after a failed attempt a new
                // getConsumeRunnable call for this token is accepted while the retry is pending.
                tokensToBeConsumed.remove(purchase.token)
                val successful = billingResult.responseCode == BillingClient.BillingResponseCode.OK
                if (successful) {
                    purchasedProductsManager.removePurchase(purchase)
                    billingAnalytics.onConsumeSucceeded(purchase.productId)
                    val consumeData = ConsumeInfo(purchase.productId, purchase.orderId)
                    billingListener.onConsumeFinished(consumeData, successful)
                } else {
                    Logger.log(purchase, "consume failed reason:${billingResult.debugMessage}")
                    // A fresh listener is built for the retry, so each retried attempt gets the
                    // same success and failure handling as the first.
                    retryHandler.retry {
                        val purchaseConsumeListener = getConsumeListener(purchase)
                        consumePurchase(purchase.token, purchaseConsumeListener)
                    }
                }
            }
        }
    }

    private fun isAlreadyConsuming(purchaseToken: String, productId: String, orderId: String): Boolean {
        // A duplicate is reported to both analytics and the listener as an unsuccessful consume,
        // with no request sent.
        if (purchaseToken in tokensToBeConsumed) {
            Logger.log(this, "Token was already scheduled to be consumed - skipping...")
            val consumeData = ConsumeInfo(productId, orderId)
            billingAnalytics.onConsumeFailed(productId, "Already scheduled to be consumed")
            billingListener.onConsumeFinished(consumeData, false)
            return true
        } else {
            return false
        }
    }

    private fun consumePurchase(purchaseToken: String, onConsumeListener: ConsumeResponseListener) {
        val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()
        billingClient.consumeAsync(consumeParams, onConsumeListener)
    }
}
