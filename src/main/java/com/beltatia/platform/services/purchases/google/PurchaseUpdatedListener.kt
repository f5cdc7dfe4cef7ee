/*
 * Handles the billing client's result after a purchase flow and routes it by response code. OK
 * results are mapped to GooglePurchase objects and passed to purchasesHandler. A pending payment
 * or an already-owned item takes its own path, and cancellations and the other failures are
 * reported to purchasesListener and, for some, to analytics. The callback does not say which
 * product was bought, so the mutable fields gameProductId, currentProduct and currencyCode must
 * describe the current flow before it starts. They set the product type used for mapping and the
 * SKU in every error.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.eldatec.libs.billing.google.BillingResponse
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.PurchaseRequestInfo
import com.beltatia.platform.services.purchases.PurchasesListener
import com.beltatia.platform.services.purchases.analytics.PurchasesAnalytics

internal class PurchaseUpdatedListener(
    private val purchasesAnalytics: PurchasesAnalytics,
    private val purchasesListener: PurchasesListener,
    private val purchasesHandler: PurchasesHandler,
    private val purchasedProductsManager: PurchasedProductsManager,
) : PurchasesUpdatedListener {

    /**
     * Passed unchanged to the mapper for each purchase in an OK result.
     */
    var gameProductId: String? = null
    /**
     * Every error branch reports against this SKU, so until a caller sets it, errors name
     * "unknown" and OK results are mapped as one-time products.
     */
    var currentProduct: PurchaseRequestInfo = PurchaseRequestInfo("unknown", false)
    /**
     * Starts empty and is passed to the mapper; the caller is expected to set it before the flow.
     */
    var currencyCode: String = ""

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        // The label is used only for logging; the branches below compare the raw code.
        val resultCode = billingResult.responseCode
        Logger.log(
            this,
            "onPurchasesUpdated resultCode: ${BillingResponse.getByCode(resultCode).label}"
        )

        when (resultCode) {
            BillingClient.BillingResponseCode.OK -> {
                // A null purchase list becomes an empty list through orEmpty, so processPurchases
                // is still called.
                val googlePurchases = purchases?.mapNotNull { purchase ->
                    val productType =
                        if (currentProduct.isSubscription) BillingClient.ProductType.SUBS
                        else
                            BillingClient.ProductType.INAPP

                    val gPurchase = PurchaseMapper.mapToDomain(
                        purchase, currencyCode, productType, gameProductId
                    )

                    // State 4: the purchase is still waiting for its payment
                    if (gPurchase != null && gPurchase.purchaseState == 4) {
                        purchasesListener.onPurchaseError(
                            PurchaseErrorResult(
                                gPurchase.sku,
                                PurchaseErrorType.PURCHASE_PENDING,
                                "The purchase of ${gPurchase.sku} " +
                                        "is waiting for the payment in a later date."
                            )
                        )
                    }

                    // A pending purchase stays in the list, so the handler still receives it after
                    // the PURCHASE_PENDING error above.
                    gPurchase
                }.orEmpty()

                purchasesHandler.processPurchases(googlePurchases, false)
            }

            BillingClient.BillingResponseCode.USER_CANCELED -> {
                Logger.log(this, "onPurchasesUpdated() - user cancelled the purchase flow - skipping")

                // A cancellation is recorded in analytics and also reported to the listener as
                // USER_CANCELED.
                purchasesAnalytics.onPurchaseCanceled(currentProduct.sku)

                purchasesListener.onPurchaseError(
                    PurchaseErrorResult(
                        currentProduct.sku,
                        PurchaseErrorType.USER_CANCELED,
                        "User canceled the purchase of ${currentProduct.sku}"
                    )
                )
            }

            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // The owned item is looked up among the stored purchases; if it is missing, a
                // FAILED error with the billing debug message is sent and nothing is processed.
                val purchase = purchasedProductsManager.getPurchase(currentProduct.sku)

                if (purchase == null) {
                    purchasesListener.onPurchaseError(
                        PurchaseErrorResult(
                            currentProduct.sku,
                            PurchaseErrorType.FAILED,
                            billingResult.debugMessage
                        )
                    )
                    return
                }

                purchasesAnalytics.switchToAlreadyOwnedFlow(purchase.sku)

                // The stored purchase is processed again with both extra flags set to true, unlike
                // the false flag of the OK branch.
                purchasesHandler.processPurchases(listOf(purchase), true, true)
            }

            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                // DEVELOPER_ERROR counts as pending only when the debug message contains "pending
                // purchase"; any other message goes to the generic failure, which also records
                // analytics.
                if (!billingResult.debugMessage.contains("pending purchase")) {
                    sendGenericError(currentProduct.sku, resultCode, billingResult)
                    return
                }

                purchasesListener.onPurchaseError(
                    PurchaseErrorResult(
                        currentProduct.sku,
                        PurchaseErrorType.PURCHASE_PENDING,
                        billingResult.debugMessage
                    )
                )
            }

            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                val errorMessage = "Item unavailable, please make sure the app is at least in " +
                        "the alpha track and the version code is equal or bigger than the published " +
                        "app. ResultCode: $resultCode"

                Logger.log(this, errorMessage)

                // An unavailable item is reported as SKU_INVALID with the fixed message above and
                // is not sent to analytics.
                purchasesListener.onPurchaseError(
                    PurchaseErrorResult(
                        currentProduct.sku,
                        PurchaseErrorType.SKU_INVALID,
                        errorMessage
                    )
                )
            }

            else -> sendGenericError(currentProduct.sku, resultCode, billingResult)
        }
    }

    /**
     * Records the code and debug message in analytics, then reports FAILED; for example,
     * resultCode 3 with message "x" gives "Failed to make a purchase with code 3 and message x".
     */
    private fun sendGenericError(sku: String, resultCode: Int, billingResult: BillingResult) {
        purchasesAnalytics.onPaymentFailed(sku, resultCode, billingResult.debugMessage)
        purchasesListener.onPurchaseError(
            PurchaseErrorResult(
                currentProduct.sku,
                PurchaseErrorType.FAILED,
                "Failed to make a purchase with code $resultCode and message ${billingResult.debugMessage}"
            )
        )
    }
}
