/*
 * Receives the billing client's purchase-flow results and turns each response code into analytics
 * events, listener callbacks and, on success or an already owned item, a hand-off to
 * UpdatePurchaseHandler. It relies on currentProduct and currencyCode describing the product being
 * bought when the result arrives. Both are read at callback time to pick the purchase type, name
 * the sku in failure reports and map purchases. Failures are reported through
 * billingListener.onPurchaseFinished with currentProduct itself, while mapped purchases go through
 * the handler.
 */
package com.eldatec.libs.billing.google

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.eldatec.libs.billing.BillingAnalytics
import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.PurchaseInfo
import com.eldatec.libs.core.Logger

internal class PurchaseUpdatedListener(
    private val billingAnalytics: BillingAnalytics,
    private val billingListener: BillingListener,
    private val purchaseHandler: UpdatePurchaseHandler,
    private val purchasedProductsManager: PurchasedProductsManager
) : PurchasesUpdatedListener {

    /**
     * The product of the current purchase flow. Its sku and isSubscription are read on each
     * callback, and its errorCode is overwritten there.
     */
    var currentProduct: PurchaseInfo = PurchaseInfo(
        sku = "unknown"
    )
    /**
     * Passed to PurchaseMapper for every purchase mapped on OK.
     */
    var currencyCode: String = ""

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        val resultCode = billingResult.responseCode
        Logger.log(
            this,
            "onPurchasesUpdated resultCode: " + BillingResponse.getByCode(resultCode).label
        )

        // Stored before branching, so the currentProduct sent to onPurchaseFinished in the failure
        // branches carries the response code.
        currentProduct.errorCode = resultCode

        when (resultCode) {
            BillingResponseCode.OK -> {
                // Map purchases to domain PurchaseCompat and handle callbacks/analytics
                val mappedPurchases = if (purchases != null) {
                    val list = mutableListOf<PurchaseCompat>()
                    purchases.forEach {
                        // Every purchase in one update is mapped with the same type. That type is
                        // chosen from currentProduct.isSubscription, not from the purchase itself.
                        val mappedPurchase = PurchaseMapper.mapToDomain(
                            it,
                            currencyCode,
                            if (currentProduct.isSubscription) {
                                "subs"
                            } else {
                                "inapp"
                            }
                        )
                        // A null mapping leaves state null, so no branch below runs and the item
                        // is left out of the list.
                        val state = mappedPurchase?.purchaseState
                        // Domain purchase states: 0 = purchased, 4 = pending
                        when (state) {
                            // A purchased item only logs a success event here; it still goes to
                            // purchaseHandler with the rest of the list.
                            0 -> {
                                billingAnalytics.onPurchaseSucceeded(
                                    mappedPurchase.productId,
                                    mappedPurchase.orderId,
                                    mappedPurchase.purchaseTime,
                                    "purchased"
                                )
                            }

                            // A pending item notifies the listener at once with PURCHASE_PENDING
                            // and a blank order id and token, and is still passed on to the
                            // handler. Any other state gets no callback here.
                            4 -> {
                                billingListener.onPurchaseFinished(
                                    PurchaseInfo(
                                        sku = mappedPurchase.productId,
                                        orderId = "",
                                        token = "",
                                        errorCode = resultCode
                                    ),
                                    BillingListener.PurchaseResult.PURCHASE_PENDING
                                )
                            }
                        }
                        mappedPurchase?.let { item ->
                            list.add(item)
                        }
                    }
                    list.toList()
                } else {
                    // When the list is null on OK, the handler is still called, with an empty
                    // list.
                    emptyList<PurchaseCompat>()
                }
                // fromRestorePurchases is false here, unlike the already-owned branch, which
                // reuses a stored purchase.
                purchaseHandler.handlePurchasesUpdate(
                    resultCode,
                    mappedPurchases,
                    fromRestorePurchases = false
                )
            }

            BillingResponseCode.USER_CANCELED -> {
                // Handle an error caused by user cancelling the purchase flow.
                Logger.log(this, "onPurchasesUpdated() - user cancelled the purchase flow - skipping")
                billingAnalytics.onPurchaseFailed_UserCanceled(currentProduct.sku)
                billingListener.onPurchaseFinished(
                    currentProduct,
                    BillingListener.PurchaseResult.USER_CANCELED
                )
            }

            BillingResponseCode.ITEM_UNAVAILABLE -> {
                Logger.log(
                    this,
                    "Item unavailable, please make sure the app is at least in the alpha track and the version code is equal or bigger than the published app. ResultCode: $resultCode"
                )
                billingAnalytics.onPurchaseFailedItemUnavailable(currentProduct.sku)
                billingListener.onPurchaseFinished(
                    currentProduct,
                    BillingListener.PurchaseResult.SKU_INVALID
                )
            }

            BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // Get this purchase from the list of purchases we own
                val alreadyOwnedPurchase = purchasedProductsManager.getPurchase(currentProduct.sku)
                if (alreadyOwnedPurchase == null) {
                    billingAnalytics.onPurchaseFailed_GeneralIssue(
                        currentProduct.sku, resultCode,
                        billingResult.debugMessage
                    )
                    billingListener.onPurchaseFinished(
                        currentProduct,
                        BillingListener.PurchaseResult.FAILED
                    )
                    return
                }
                billingAnalytics.onPurchaseSucceeded(
                    alreadyOwnedPurchase.productId,
                    alreadyOwnedPurchase.orderId,
                    alreadyOwnedPurchase.purchaseTime,
                    "purchased"
                )
                val purchases = listOf(alreadyOwnedPurchase)
                // The stored purchase is resubmitted with the ITEM_ALREADY_OWNED code and flagged
                // as coming from restored purchases.
                purchaseHandler.handlePurchasesUpdate(
                    resultCode,
                    purchases,
                    fromRestorePurchases = true
                )
            }

            else -> {
                // Any other code is reported to analytics with the billing client's debug message
                // and to the listener as FAILED.
                billingAnalytics.onPurchaseFailed_GeneralIssue(
                    currentProduct.sku, resultCode,
                    billingResult.debugMessage
                )
                billingListener.onPurchaseFinished(
                    currentProduct,
                    BillingListener.PurchaseResult.FAILED
                )
            }
        }
    }
}
