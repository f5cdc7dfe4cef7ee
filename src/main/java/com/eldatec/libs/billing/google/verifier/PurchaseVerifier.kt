/*
 * Turns the callback-based ReceiptVerifier into a suspending check. validatePurchase suspends
 * until the verifier calls one of three callbacks. Each callback reports the outcome through
 * VerifierEventsSender. The call resumes with true only for a valid receipt. Invalid receipts and
 * exceptions also notify BillingListener and resume with false.
 */
package com.eldatec.libs.billing.google.verifier

import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.PurchaseInfo
import com.eldatec.libs.billing.google.PurchaseCompat
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Verifier used to verify purchases.
 */
internal class PurchaseVerifier(
    private val receiptVerifier: ReceiptVerifier,
    private val billingListener: BillingListener,
    private val eventsSender: VerifierEventsSender
) {

    /**
     * The verifier must call exactly one listener method, and only once. Resuming twice throws
     * IllegalStateException, and if no callback ever comes, the caller stays suspended.
     */
    suspend fun validatePurchase(purchase: PurchaseCompat, isPurchaseUpdate: Boolean): Boolean =
        suspendCoroutine { continuation ->
            receiptVerifier.verifyReceipt(purchase, object : ReceiptVerifier.ReceiptValidatorListener {
                override fun onValidReceipt(purchase: PurchaseCompat) {
                    eventsSender.sendSuccessEvents(purchase, isPurchaseUpdate)
                    continuation.resume(true)
                }

                override fun onInvalidReceipt(purchase: PurchaseCompat) {
                    val purchaseInfo = PurchaseInfo(
                        purchase.productId,
                        purchase.orderId,
                        purchase.token,
                        purchase.isSubscription,
                        purchase.subscriptionExpireTime
                    )
                    // The denied event goes out first, then the listener learns of
                    // RECEIPT_INVALID, and the caller is resumed last.
                    eventsSender.sendDeniedEvent(purchase)
                    billingListener.onPurchaseFinished(purchaseInfo, BillingListener.PurchaseResult.RECEIPT_INVALID)
                    continuation.resume(false)
                }

                override fun onException(e: Exception) {
                    // A null exception message is sent as an empty string.
                    eventsSender.sendFailedEvent(purchase.productId, e.message.orEmpty())
                    billingListener.onException(e)
                    continuation.resume(false)
                }
            })
        }
}
