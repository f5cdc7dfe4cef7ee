/*
 * Decides whether a subscription purchase needs server verification and turns the callback-based
 * ReceiptVerifier into a suspend call that returns whether the receipt is accepted. A valid
 * receipt saves free-trial info, raises the cached expiry only when the new one is later, records
 * the verification time and sends success events. An invalid receipt records the time and reports
 * RECEIPT_INVALID to the listener.
 */
package com.eldatec.libs.billing.google.verifier

import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.PayloadBuilder
import com.eldatec.libs.billing.PurchaseInfo
import com.eldatec.libs.billing.google.FreeTrialHandler
import com.eldatec.libs.billing.google.PurchaseCompat
import com.eldatec.libs.billing.google.SubscriptionCache

import java.util.Date
import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class SubscriptionVerifier(private val receiptVerifier: ReceiptVerifier, private val billingListener: BillingListener, private val eventsSender: VerifierEventsSender, private val freeTrialHandler: FreeTrialHandler, private val subscriptionCache: SubscriptionCache) {
    var payloadBuilder: PayloadBuilder? = null

    /**
     * Returns true without contacting the server when expiry is more than a day away. Each
     * listener callback resumes the coroutine once, so the verifier must call only one of them,
     * because a second resume throws.
     */
    suspend fun validateSubscription(purchase: PurchaseCompat, isPurchaseUpdate: Boolean): Boolean = suspendCoroutine { cont ->
        if (!shouldVerifySubscription(purchase.subscriptionExpireTime)) {
            cont.resume(true)
            // Without this return, verifyReceipt would still run after resuming, and its callback
            // would resume a second time.
            return@suspendCoroutine
        }
        receiptVerifier.verifyReceipt(purchase, object : ReceiptVerifier.ReceiptValidatorListener {
            override fun onValidReceipt(purchase: PurchaseCompat) {
                val purchaseInfo = purchase.toPurchaseInfo()
                freeTrialHandler.saveFreeTrial(purchaseInfo)
                val cachedTime = subscriptionCache.getCachedSubscriptionExpirationTime(purchase.productId)
                // Only a later expiry updates the cache and notifies the listener, so an older
                // receipt cannot shorten the cached time.
                if (purchase.subscriptionExpireTime > cachedTime) {
                    subscriptionCache.cacheSubscriptionExpirationTime(purchase.productId, purchase.subscriptionExpireTime)
                    billingListener.onSubscriptionExpirationUpdated(purchaseInfo)
                }
                subscriptionCache.updateLastSubscriptionVerificationTimestamp(purchase.productId)
                eventsSender.sendSuccessEvents(purchase, isPurchaseUpdate)
                cont.resume(true)
            }

            override fun onInvalidReceipt(purchase: PurchaseCompat) {
                subscriptionCache.updateLastSubscriptionVerificationTimestamp(purchase.productId)
                val purchaseInfo = PurchaseInfo(purchase.productId, purchase.orderId, purchase.token, purchase.isSubscription, purchase.subscriptionExpireTime)
                eventsSender.sendDeniedEvent(purchase)
                billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.RECEIPT_INVALID)
                cont.resume(false)
            }

            // Unlike both receipt outcomes, an exception leaves the last verification timestamp
            // unchanged.
            override fun onException(e: Exception) {
                eventsSender.sendFailedEvent(purchase.productId, e.message ?: "")
                billingListener.onException(e)
                cont.resume(false)
            }
        })
    }

    private fun shouldVerifySubscription(expireTime: Long): Boolean {
        val now = Date().time
        // Example: an expiry 12 hours ahead gives true, so it is verified, while one 3 days ahead
        // gives false. A past expiry gives a negative difference and also returns true.
        return (expireTime - now) < TimeUnit.DAYS.toMillis(1)
    }
}
