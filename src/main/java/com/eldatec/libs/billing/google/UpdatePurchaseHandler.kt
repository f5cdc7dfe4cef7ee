/*
 * Turns a billing result and its purchase list into verification, local bookkeeping and listener
 * callbacks. handlePurchasesUpdate splits purchases by state: state 0 purchases run concurrently
 * through processOKPurchase, which asks isValid (accept list and verifiers) before
 * processValidPurchase records, clears flags and acknowledges them, while states 1 and 2 go to
 * processInvalidPurchases. Per-product cancel and refund flags live in SharedPreferences under the
 * product id plus a suffix; the valid path clears them and the invalid path reads and sets them,
 * so each cancellation or refund is reported once. Restore completion fires only after all state 0
 * work has finished.
 */
package com.eldatec.libs.billing.google

import android.content.SharedPreferences

import com.eldatec.libs.billing.BillingAnalytics
import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.google.verifier.PurchaseVerifier
import com.eldatec.libs.billing.google.verifier.ReceiptVerifier
import com.eldatec.libs.billing.google.verifier.SubscriptionVerifier
import com.eldatec.libs.core.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

/**
 * Only products whose id is in validatorSkuAcceptList are sent to the verifiers; any other product
 * is taken as valid without a check.
 */
internal class UpdatePurchaseHandler(
    private val sharedPrefs: SharedPreferences,
    private val billingAnalytics: BillingAnalytics,
    private val billingListener: BillingListener,
    private val subscriptionVerifier: SubscriptionVerifier,
    private val purchaseVerifier: PurchaseVerifier,
    private val validatorSkuAcceptList: List<String>,
    private val receiptVerifier: ReceiptVerifier,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val purchaseAcknowledger: PurchaseAcknowledger,
    private val subscriptionCache: SubscriptionCache
) {

    /***
     * This method handles the purchase update response coming either from the purchase update
     * callback, or the query to restore purchases.
     */
    fun handlePurchasesUpdate(resultCode: Int, purchases: List<PurchaseCompat>, fromRestorePurchases: Boolean) {
        Logger.log(this, "handlePurchasesUpdate resultCode: ${BillingResponse.getByCode(resultCode).label}")
        when (resultCode) {
            /***
             * OK (0) or item already owned (7): manage all the valid and invalid purchases.
             */
            0, 7 -> {
                // Dispatchers.Unconfined runs this block in the calling thread until its first
                // suspension, so invalid purchases are handled before any verifier suspends.
                CoroutineScope(Dispatchers.Unconfined).launch {
                    val processAllPurchases = mutableListOf<Deferred<Unit>>()
                    purchases.forEach { purchase ->
                        when (purchase.purchaseState) {
                            0 -> {
                                // Each state 0 purchase gets its own async child so verifications
                                // can overlap; any other state is handled inline without waiting.
                                val deferred = this.async {
                                    // The fromRestorePurchases flag is passed on as
                                    // isPurchaseUpdate, and result code 7 marks the purchase as
                                    // already owned.
                                    processOKPurchase(purchase, fromRestorePurchases, resultCode == 7)
                                }
                                processAllPurchases += deferred
                            }
                            else -> processInvalidPurchases(purchase, fromRestorePurchases)
                        }
                    }
                    // If any processOKPurchase call throws, awaitAll rethrows and the restore
                    // callbacks below are not reached.
                    processAllPurchases.awaitAll()
                    if (fromRestorePurchases) {
                        billingAnalytics.onRestorePurchasesSucceeded()
                        billingListener.onPurchasesUpdateFinished(true)
                    }
                }
            }
            /***
             * Any other result is a failure: report it and, for purchase updates,
             * notify the [BillingListener]
             */
            else -> {
                // The failure is recorded in analytics whether or not the call came from a
                // restore.
                billingAnalytics.onRestorePurchasesFailed(resultCode, "failed")
                if (fromRestorePurchases) {
                    billingListener.onPurchasesUpdateFinished(false)
                }
            }
        }
    }

    private suspend fun processOKPurchase(purchase: PurchaseCompat, isPurchaseUpdate: Boolean, isPurchaseAlreadyOwned: Boolean) {
        if (purchase.isSubscription) {
            // The cached expiration time is set before verification so the subscription verifier
            // sees it.
            purchase.subscriptionExpireTime = subscriptionCache.getCachedSubscriptionExpirationTime(purchase.productId)
        }
        /***
         * The purchase is already owned, so it is removed from the verified purchases
         * to have it verified again.
         */
        if (isPurchaseAlreadyOwned) {
            // Without this removal, isValid would return early for a non-subscription purchase
            // already in the verified list.
            receiptVerifier.removeVerifiedPurchase(purchase)
        }
        /***
         * Products not on the accept list count as valid; the others are checked by the verifiers.
         */
        val valid = isValid(purchase, receiptVerifier, purchaseVerifier, subscriptionVerifier, validatorSkuAcceptList, isPurchaseUpdate)

        if (valid) {
            processValidPurchase(purchase, isPurchaseAlreadyOwned)
            // Completion analytics is sent only for products outside the accept list.
            if (!isOnAcceptList(purchase, validatorSkuAcceptList)) {
                billingAnalytics.onPurchaseFlowCompleted(purchase.productId, purchase.orderId)
            }
        }
    }

    private suspend fun isValid(
        purchase: PurchaseCompat,
        receiptVerifier: ReceiptVerifier,
        purchaseVerifier: PurchaseVerifier,
        subscriptionVerifier: SubscriptionVerifier,
        validatorSkuAcceptList: List<String>,
        isPurchaseUpdate: Boolean
    ): Boolean {
        // If the product is not on the accept list, we return true.
        if (!isOnAcceptList(purchase, validatorSkuAcceptList)) return true
        /***
         * A non-subscription purchase that has already been verified needs no further validation
         */
        val alreadyValidatedPurchase = receiptVerifier.getVerifiedPurchases().any { it.id == purchase.id }

        // Subscriptions never take this shortcut and are checked by subscriptionVerifier every
        // time.
        if (!purchase.isSubscription && alreadyValidatedPurchase) return true

        return if (!purchase.isSubscription) {
            purchaseVerifier.validatePurchase(purchase, isPurchaseUpdate)
        } else {
            subscriptionVerifier.validateSubscription(purchase, isPurchaseUpdate)
        }
    }

    private fun isOnAcceptList(purchase: PurchaseCompat, validatorSkuAcceptList: List<String>): Boolean {
        return validatorSkuAcceptList.contains(purchase.productId)
    }

    private fun processValidPurchase(purchase: PurchaseCompat, isPurchaseAlreadyOwned: Boolean) {
        purchasedProductsManager.addPurchase(purchase)
        // A valid purchase sets both flags to false, which lets a later cancellation or refund of
        // this product be reported again.
        refund(purchase.productId, false)
        cancel(purchase.productId, false)
        // Success is reported from the acknowledger's callback once acknowledgement runs it.
        purchaseAcknowledger.acknowledgePurchase(purchase) {
            billingListener.onPurchaseFinished(purchase.toPurchaseInfo(), BillingListener.PurchaseResult.SUCCESS)
        }

        // For an already-owned purchase, success is also reported here directly, without waiting
        // for the acknowledger.
        if (isPurchaseAlreadyOwned) {
            billingListener.onPurchaseFinished(purchase.toPurchaseInfo(), BillingListener.PurchaseResult.SUCCESS)
        }
    }

    private fun processInvalidPurchases(purchase: PurchaseCompat, isPurchaseUpdate: Boolean) {
        when (purchase.purchaseState) {
            // Example: product "gold" with no stored "goldCancel" key reads as cancelled (default
            // true) and is skipped; after a valid purchase has stored false, a state 1 update
            // notifies once and sets the flag back to true.
            1 -> if (!isCanceled(purchase.productId)) {
                if (isPurchaseUpdate) {
                    billingListener.onCancelProduct(purchase.productId)
                }
                refund(purchase.productId, true)
                cancel(purchase.productId, true)
            }

            // Refunds follow the same once-only rule through the "Refund" key; states other than 1
            // and 2 are ignored.
            2 -> if (!isRefunded(purchase.productId)) {
                if (isPurchaseUpdate) {
                    billingListener.onRefundProduct(purchase.productId)
                }
                refund(purchase.productId, true)
                cancel(purchase.productId, true)
            }
        }
    }

    private fun refund(productId: String, refund: Boolean) {
        val editor = sharedPrefs.edit()
        editor.putBoolean(productId + "Refund", refund)
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next read already sees the new flag.
        editor.apply()
    }

    private fun cancel(productId: String, cancel: Boolean) {
        val editor = sharedPrefs.edit()
        editor.putBoolean(productId + "Cancel", cancel)
        editor.apply()
    }

    private fun isCanceled(productId: String): Boolean {
        // A missing key counts as cancelled, so processInvalidPurchases stays silent for products
        // never marked valid.
        return sharedPrefs.getBoolean(productId + "Cancel", true)
    }

    private fun isRefunded(productId: String): Boolean {
        return sharedPrefs.getBoolean(productId + "Refund", true)
    }
}
