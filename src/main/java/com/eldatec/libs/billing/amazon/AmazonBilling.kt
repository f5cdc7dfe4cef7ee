/*
 * Implements IBilling on the Amazon in-app purchasing service. Each public request calls
 * PurchasingService and returns at once, and the result arrives later in an
 * AmazonPurchasingListener callback. A single operationInProgress flag serialises the calls: each
 * request sets it and its callback clears it, so a second request made meanwhile is answered
 * straight away with failure. Product data refills productsInfoList, and purchase updates replace
 * productsPurchased. Per-sku cancel flags kept in SharedPreferences decide whether a canceled
 * receipt is reported to the listener.
 */
package com.eldatec.libs.billing.amazon

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.UserDataResponse
import com.eldatec.libs.billing.BillingAnalytics
import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.BillingListener.PurchaseResult
import com.eldatec.libs.billing.ConsumeInfo
import com.eldatec.libs.billing.IBilling
import com.eldatec.libs.billing.ProductInfo
import com.eldatec.libs.billing.ProductType
import com.eldatec.libs.billing.PurchaseInfo
import com.eldatec.libs.billing.internal.ConsumeOperation

internal class AmazonBilling(
    context: Context,
    private val productIds: List<String>,
    private val billingAnalytics: BillingAnalytics,
    private val billingListener: BillingListener
) : IBilling {
    /**
     * While true, new requests fail at once and checkIfBillingIsAvailable returns false.
     */
    private var operationInProgress = false
    private val productsInfoList = mutableListOf<ProductInfo>()
    private val analyticsParamsByProductId = mutableMapOf<String, Map<String, String>>()
    private val sharedPreferences: SharedPreferences
    /**
     * Replaced as a whole on each successful purchase-updates response, and holds only receipts
     * that are not canceled.
     */
    private var productsPurchased = emptyList<PurchaseInfo>()
    /**
     * Sku of the purchase in flight; onPurchaseResponse builds its PurchaseInfo from this value,
     * not from the receipt.
     */
    private var currentProductId: String = ""

    override fun onDestroy() {}

    private inner class AmazonPurchasingListener : PurchasingListener {
        /**
         * Success and failure are sent to the restore-purchases analytics events, with the status
         * ordinal and name on failure.
         */
        override fun onProductDataResponse(productDataResponse: ProductDataResponse) {
            operationInProgress = false
            val requestStatus = productDataResponse.requestStatus
            val isSuccess = requestStatus == ProductDataResponse.RequestStatus.SUCCESSFUL
            if (isSuccess) {
                billingAnalytics.onRestorePurchasesSucceeded()

                val productData = productDataResponse.productData
                if (productData != null) {
                    productsInfoList.clear()
                    // The list follows productIds order and keeps only ids Amazon returned data
                    // for, so unknown ids are skipped; a null map leaves the old list untouched.
                    productIds.forEach { sku ->
                        productData[sku]?.let { product ->
                            productsInfoList.add(
                                ProductInfo(
                                    sku,
                                    product.price,
                                    0L,
                                    product.title,
                                    "",
                                    ProductType.IN_APP
                                )
                            )
                        }
                    }
                }
            } else {
                billingAnalytics.onRestorePurchasesFailed(
                    requestStatus.ordinal,
                    requestStatus.name
                )
            }

            // Called on every response, and reports success even when productData was null.
            billingListener.onProductsUpdateFinished(isSuccess)
        }

        override fun onUserDataResponse(userDataResponse: UserDataResponse) {
        }

        /**
         * Flags are stored under the sku followed by "Cancel". A sku with no stored flag counts as
         * already reported, so its canceled receipt stays silent until the sku has once been
         * marked active.
         */
        private fun isCancelCached(productId: String): Boolean {
            return sharedPreferences.getBoolean(productId + "Cancel", true)
        }

        override fun onPurchaseUpdatesResponse(
            purchaseUpdatesResponse: PurchaseUpdatesResponse
        ) {
            operationInProgress = false
            // updatePurchasesList passes true, which asks Amazon for the full receipt history, so
            // productsPurchased is replaced rather than merged.
            if (purchaseUpdatesResponse.requestStatus == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
                // Canceled receipts are dropped from the list; all others are fulfilled and kept.
                productsPurchased = purchaseUpdatesResponse.receipts.mapNotNull { receipt ->
                    val sku = receipt.sku
                    // Example: an update with sku A active stores ACancel=false. A later update
                    // with A canceled calls onCancelProduct(A) and stores true, and further
                    // canceled updates stay silent.
                    val purchase = if (receipt.isCanceled) {
                        // A cancellation is reported only once: the flag set here holds it back on
                        // later updates with the same canceled receipt.
                        if (!isCancelCached(sku)) {
                            billingListener.onCancelProduct(sku)
                            cancel(sku, true)
                        }
                        null
                    } else {
                        // Marking the sku active re-arms cancellation reporting for it.
                        cancel(sku, false)
                        // Each active receipt is acknowledged as fulfilled on every update, before
                        // it is added to the list.
                        PurchasingService.notifyFulfillment(
                            receipt.receiptId,
                            FulfillmentResult.FULFILLED
                        )
                        // Only sku and receipt id are filled; the subscription, expiry and trial
                        // fields keep their defaults.
                        PurchaseInfo(sku, receipt.receiptId)
                    }
                    purchase
                }
                billingListener.onPurchasesUpdateFinished(true)
            } else {
                // On failure productsPurchased keeps its previous value.
                billingListener.onPurchasesUpdateFinished(false)
            }
        }

        override fun onPurchaseResponse(purchaseResponse: PurchaseResponse?) {
            // Even on success this carries only currentProductId, with empty orderId and token.
            val purchaseInfo = PurchaseInfo(currentProductId)
            operationInProgress = false
            // A null response falls into the else branch and is reported as FAILED with analytics
            // code 0.
            when (purchaseResponse?.requestStatus) {
                PurchaseResponse.RequestStatus.SUCCESSFUL -> {
                    val receipt = purchaseResponse!!.receipt
                    billingAnalytics.onPurchaseSucceeded(
                        currentProductId,
                        receipt.receiptId,
                        receipt.purchaseDate.time,
                        "?"
                    )

                    billingAnalytics.onPurchaseFlowCompleted(
                        currentProductId,
                        receipt.receiptId
                    )

                    billingListener.onPurchaseFinished(
                        purchaseInfo,
                        PurchaseResult.SUCCESS
                    )
                    // After a successful purchase the sku is marked active, so a later canceled
                    // receipt for it will be reported by onPurchaseUpdatesResponse.
                    cancel(currentProductId, false)
                }
                PurchaseResponse.RequestStatus.FAILED -> {
                    // FAILED and NOT_SUPPORTED both reach the listener as PurchaseResult.FAILED;
                    // only the analytics code (2 or 3) tells them apart.
                    billingListener.onPurchaseFinished(
                        purchaseInfo,
                        PurchaseResult.FAILED
                    )

                    billingAnalytics.onPurchaseFailed_GeneralIssue(
                        currentProductId,
                        2,
                        "Failed"
                    )
                }
                PurchaseResponse.RequestStatus.ALREADY_PURCHASED -> {
                    billingListener.onPurchaseFinished(
                        purchaseInfo,
                        PurchaseResult.PRODUCT_ALREADY_OWNED
                    )
                    billingAnalytics.onPurchaseFailed_GeneralIssue(
                        currentProductId,
                        1,
                        "Already purchased"
                    )
                }
                PurchaseResponse.RequestStatus.INVALID_SKU -> {
                    billingListener.onPurchaseFinished(
                        purchaseInfo,
                        PurchaseResult.SKU_INVALID
                    )
                    billingAnalytics.onPurchaseFailed_GeneralIssue(
                        currentProductId,
                        4,
                        "Invalid SKU"
                    )
                }
                PurchaseResponse.RequestStatus.NOT_SUPPORTED -> {
                    billingListener.onPurchaseFinished(
                        purchaseInfo,
                        PurchaseResult.FAILED
                    )
                    billingAnalytics.onPurchaseFailed_GeneralIssue(
                        currentProductId,
                        3,
                        "Not supported"
                    )
                }
                else -> {
                    billingListener.onPurchaseFinished(
                        purchaseInfo,
                        PurchaseResult.FAILED
                    )
                    billingAnalytics.onPurchaseFailed_GeneralIssue(
                        currentProductId,
                        0,
                        "?"
                    )
                }
            }
        }

        /**
         * apply() updates the in-memory preferences at once and writes to disk later, so later
         * reads in this process see the new flag.
         */
        private fun cancel(productId: String, cancel: Boolean) {
            sharedPreferences
                .edit()
                .putBoolean(productId + "Cancel", cancel).apply()
        }
    }

    override fun resetSubscriptionExpirations() {
    }

    /**
     * While another request is pending, this fails at once instead of queuing.
     */
    override fun updatePurchasesList() {
        if (!operationInProgress) {
            operationInProgress = true
            PurchasingService.getPurchaseUpdates(true)
        } else {
            billingListener.onPurchasesUpdateFinished(false)
        }
    }

    /**
     * True only when no Amazon request is awaiting its callback.
     */
    override fun checkIfBillingIsAvailable(): Boolean {
        return !operationInProgress
    }

    override fun requestPurchase(productId: String, activity: Activity) {
        requestPurchase(productId, activity, null, emptyMap())
    }

    /**
     * If a request is in flight, the failure is reported with a PurchaseInfo for the sku already
     * in progress, not the one asked for here.
     */
    override fun requestPurchase(
        productId: String,
        activity: Activity,
        gameLocation: String?,
        customTrackingParams: Map<String, String>?
    ) {
        // Activity not used
        if (operationInProgress) {
            billingAnalytics.onPurchaseFailed_AlreadyProcessing(productId, gameLocation)
            billingListener.onPurchaseFinished(
                PurchaseInfo(currentProductId),
                PurchaseResult.FAILED
            )
        } else {
            // The flag and currentProductId are set before PurchasingService.purchase, so the
            // callback finds them in place.
            operationInProgress = true
            currentProductId = productId
            PurchasingService.purchase(productId)
            analyticsParamsByProductId[productId] = customTrackingParams ?: emptyMap()
            billingAnalytics.onPurchaseInitiated(
                productId,
                gameLocation,
                customTrackingParams ?: emptyMap()
            )
        }
    }

    override fun requestSubscription(productId: String, activity: Activity) {
        requestPurchase(productId, activity, null, emptyMap())
    }

    /**
     * Subscriptions share the purchase path and its in-progress check.
     */
    override fun requestSubscription(
        productId: String,
        activity: Activity,
        gameLocation: String?,
        customTrackingParams: Map<String, String>?,
        idsToReplace: Array<String>?
    ) {
        requestPurchase(productId, activity, gameLocation, customTrackingParams)
    }

    override fun updateProductsList() {
        if (!operationInProgress) {
            operationInProgress = true
            // Copying into a set means duplicate ids are requested once.
            val productSkus: Set<String> = HashSet(productIds)
            PurchasingService.getProductData(productSkus)
        } else {
            billingListener.onProductsUpdateFinished(false)
        }
    }

    /**
     * Finds nothing until a successful product-data response has filled the list.
     */
    override fun getProduct(productId: String): ProductInfo? {
        return productsInfoList.find { it.sku == productId }
    }

    /**
     * Returns the live mutable list, so callers see it cleared and refilled by the next
     * product-data response.
     */
    override fun getProductsList(): List<ProductInfo> {
        return productsInfoList
    }

    override fun getPurchase(productId: String): PurchaseInfo? {
        return null
    }

    override fun getPurchases(): List<PurchaseInfo> {
        return productsPurchased
    }

    /**
     * Does not call Amazon: receipts are marked fulfilled in onPurchaseUpdatesResponse, and this
     * only reports success with a fixed order id.
     */
    override fun consumeProduct(consumeOperation: ConsumeOperation) {
        val sku = consumeOperation.productId
        val consumeInfo = ConsumeInfo(sku, "order_id_not_supported_amazon")
        billingListener.onConsumeFinished(consumeInfo, true)
    }

    /**
     * Preferences are opened before the listener is registered, because its callbacks read and
     * write the cancel flags. onBillingStarted(true) is then reported without waiting for any
     * Amazon response.
     */
    init {
        sharedPreferences =
            context.getSharedPreferences("com.topfreegames.billing", Context.MODE_PRIVATE)
        PurchasingService.registerListener(context, AmazonPurchasingListener())
        billingListener.onBillingStarted(true)
    }
}
