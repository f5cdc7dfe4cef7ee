/*
 * Implements the billing interface on top of the Play billing client: it connects in its
 * constructor, loads product details, launches purchase and subscription flows, queries and
 * consumes purchases, and reports outcomes to an analytics sink and a listener. Work that needs a
 * ready client goes through executeWhenInitialized, which either runs it on a single-thread
 * executor or parks it by tag until setup succeeds. Purchase requests go through
 * executeWhenProductsLoaded, which loads products first if none are known. A successful flow is
 * not reported here; setupPurchase records the current product on the purchase-updated listener,
 * which also receives every currency change.
 */
package com.eldatec.libs.billing.google

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.eldatec.libs.billing.BillingAnalytics
import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.BillingListener.PurchaseResult
import com.eldatec.libs.billing.ConsumeInfo
import com.eldatec.libs.billing.CustomPlayerIdProvider
import com.eldatec.libs.billing.IBilling
import com.eldatec.libs.billing.PayloadBuilder
import com.eldatec.libs.billing.ProductInfo
import com.eldatec.libs.billing.PurchaseInfo
import com.eldatec.libs.billing.google.products.ProductsManager
import com.eldatec.libs.billing.google.verifier.ReceiptVerifier
import com.eldatec.libs.billing.google.verifier.SubscriptionVerifier
import com.eldatec.libs.billing.internal.ConsumeOperation
import com.eldatec.libs.core.Logger
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class GoogleBilling(private val billingClient: BillingClient, private val productIds: List<String>, private val billingAnalytics: BillingAnalytics, private val billingListener: BillingListener, private val purchaseUpdated: PurchaseUpdatedListener, private val purchaseHandler: UpdatePurchaseHandler, private val subscriptionVerifier: SubscriptionVerifier, private val validator: ReceiptVerifier, private val purchaseConsumer: PurchaseConsumer, private val purchasedProductsManager: PurchasedProductsManager, private val retryHandler: RetryHandler, private val debug: Boolean, private val productsManager: ProductsManager, private val subscriptionCache: SubscriptionCache) : IBilling {

    /**
     * Starts empty, so purchase queries issued before the first successful product load carry an
     * empty currency code.
     */
    private var currencyCode: String = ""
        set(value) {
            field = value
            // Keeps the purchase-updated listener in step with this value; every assignment,
            // including the one in setCurrency, passes through here.
            purchaseUpdated.currencyCode = value
        }

    /**
     * A single thread, so queued operations run one at a time in the order they were submitted.
     */
    internal val executor: ExecutorService = Executors.newSingleThreadExecutor()

    // Operations queued until the billing client is ready, keyed by tag
    private val pendingOperations = mutableMapOf<String, Runnable>()

    @Synchronized override fun onDestroy() {
        validator.stopVerifier()
    }

    /**
     * Readiness is read live from the client each time, so the same call can return different
     * answers before and after the connection completes.
     */
    override fun checkIfBillingIsAvailable(): Boolean {
        return billingClient.isReady
    }

    override fun requestPurchase(productId: String, activity: Activity) {
        requestPurchase(productId, activity, null, mapOf())
    }

    /**
     * The whole request, including the analytics event, runs only once products are known. If none
     * are loaded yet, it is deferred until a product update succeeds.
     */
    override fun requestPurchase(productId: String, activity: Activity, gameLocation: String?, customTrackingParams: Map<String, String>?) {
        executeWhenProductsLoaded(object : Runnable {
            override fun run() {
                Logger.log(this@GoogleBilling, "Requesting purchase; productId=$productId")

                try {
                    // A ProductNotAvailableException means setupPurchase has already reported the
                    // failure, so returning silently is enough here.
                    setupPurchase(productId, gameLocation, (customTrackingParams?.toMutableMap() ?: mutableMapOf()), false)
                } catch (e: ProductNotAvailableException) {
                    return
                }

                val purchaseParams: BillingFlowParams.Builder = BillingFlowParams.newBuilder()
                productsManager.setDetails(purchaseParams, productId)
                launchBillingFlow(productId, activity, purchaseParams)
            }
        })
    }

    override fun requestSubscription(productId: String, activity: Activity) {
        requestSubscription(productId, activity, null, mapOf(), null)
    }

    override fun requestSubscription(productId: String, activity: Activity, gameLocation: String?, customTrackingParams: Map<String, String>?, idsToReplace: Array<String>?) {
        executeWhenProductsLoaded(object : Runnable {
            override fun run() {
                Logger.log(this@GoogleBilling, "Requesting subscription; productId=$productId")

                try {
                    setupPurchase(productId, gameLocation, (customTrackingParams?.toMutableMap() ?: mutableMapOf()), true)
                } catch (e: ProductNotAvailableException) {
                    return
                }

                val purchaseParams = BillingFlowParams.newBuilder()
                productsManager.setDetails(purchaseParams, productId)

                // Only the first id to replace is used for the subscription update
                val purchase = getPurchase(idsToReplace?.getOrNull(0) ?: "")
                val oldProductToken = purchase?.token

                if (!oldProductToken.isNullOrEmpty()) {
                    productsManager.setUpdateParams(purchaseParams, oldProductToken!!)
                }

                launchBillingFlow(productId, activity, purchaseParams)
            }
        })
    }

    @Throws(ProductNotAvailableException::class)
    private fun setupPurchase(productId: String, gameLocation: String?, customTrackingParams: MutableMap<String, String>, isSubs: Boolean) {
        if (customTrackingParams["purchase_attempt_id"] == null) {
            customTrackingParams["purchase_attempt_id"] = UUID.randomUUID().toString()
        }

        // Fires before the availability check, so an unknown product is still recorded as
        // initiated and then as failed.
        billingAnalytics.onPurchaseInitiated(productId, gameLocation, customTrackingParams)

        if (!isProductAvailable(productId)) {
            // Resetting the retry wait before reporting means the next product update starts from
            // the initial delay.
            retryHandler.resetWaitTime()
            sendProductNotFoundEvent(productId, gameLocation)
            throw ProductNotAvailableException()
        }

        // Recorded last, only after the product is confirmed, so the purchase-updated listener
        // never holds a product that failed this check.
        purchaseUpdated.currentProduct = PurchaseInfo(productId, isSubscription = isSubs)
    }

    private fun isProductAvailable(productId: String): Boolean {
        return getProduct(productId) != null
    }

    private fun sendProductNotFoundEvent(productId: String, gameLocation: String?) {
        billingAnalytics.onPurchaseFailed_ProductNotFound(productId, gameLocation)
        billingListener.onPurchaseFinished(PurchaseInfo(productId),PurchaseResult.FAILED)
    }

    /**
     * Only a non-OK result from starting the flow is reported here. An OK result just means the
     * purchase screen was launched.
     */
    private fun launchBillingFlow(productId: String, activity: Activity, purchaseParams: BillingFlowParams.Builder) {
        Logger.log(this@GoogleBilling, "Google billing launching purchase")
        val flowResult: BillingResult = billingClient.launchBillingFlow(activity, purchaseParams.build())

        if (flowResult.responseCode != BillingClient.BillingResponseCode.OK) {
            billingAnalytics.onPurchaseFailed_GeneralIssue(productId, flowResult.responseCode, flowResult.debugMessage)
            // Empty strings fill the fields that the launch result cannot provide, alongside the
            // response code.
            billingListener.onPurchaseFinished(PurchaseInfo(productId, "", "", errorCode = flowResult.responseCode),PurchaseResult.FAILED)
        }
    }

    override fun consumeProduct(consumeOperation: ConsumeOperation) {
        val productId = consumeOperation.productId
        billingAnalytics.onConsumeRequested(productId)

        Logger.log(this@GoogleBilling, "Consuming product; productId=%s", productId)

        queryPurchases(object: OnQueryPurchasesListener {
            override fun onPurchasesUpdate(resultCode: Int, purchases: MutableList<PurchaseCompat>) {
                // Takes the first purchase with a matching product id. If none is returned, the
                // consume fails immediately with a placeholder order id.
                val purchase = purchases.firstOrNull { it.productId == productId }
                if (purchase != null) {
                    startConsumeFlow(purchase)
                } else {
                    billingAnalytics.onConsumeFailed(productId, "Unknown or invalid purchase")
                    billingListener.onConsumeFinished(ConsumeInfo(productId, "order_id_not_provided"),false)
                }
            }
        })
    }

    private fun startConsumeFlow(purchase: PurchaseCompat) {
        // When no runnable is returned, nothing is queued and no consume callback is sent from
        // this method. The tag includes the product id, so consuming different products can wait
        // side by side before setup, while a second consume of the same product replaces the
        // first.
        val runnable = purchaseConsumer.getConsumeRunnable(purchase)
        if (runnable != null) {
            executeWhenInitialized("consume" + purchase.productId, runnable)
        }
    }

    /**
     * In debug builds any failure is rethrown wrapped in a RuntimeException; otherwise it is only
     * logged.
     */
    override fun resetSubscriptionExpirations() {
        try {
            validator.removeAllSubscriptions()
            subscriptionCache.resetSubscriptionExpirations()
        } catch (e: Exception) {
            if (debug) {
                throw RuntimeException(e)
            }
            Logger.warn(this@GoogleBilling, e)
        }
    }

    override fun updateProductsList() {
        Logger.log(this@GoogleBilling, "Updating product list")
        retryHandler.resetWaitTime()
        startProductsListUpdate()
    }

    /**
     * onComplete runs only after both queries succeed. Retries triggered by
     * handleProductsListUpdateError restart the update without it, and with an empty productIds no
     * query runs at all.
     */
    private fun startProductsListUpdate(onComplete: () -> Unit = {}) {
        executeWhenInitialized("updateProducts", object : Runnable {
            override fun run() {

                if (productIds.isNotEmpty()) {
                    // Subscriptions are queried first; the in-app query starts only inside this
                    // callback and only if the subscription result is OK.
                    productsManager.queryProductDetails(billingClient, BillingClient.SkuType.SUBS, productIds ) { result, subsProductDetails ->

                        val resultCode = result.responseCode
                        Logger.log(this@GoogleBilling, "onSkuDetailsResponse(SUBS) resultCode: " + BillingResponse.getByCode(resultCode).label)

                        if(resultCode != BillingClient.BillingResponseCode.OK){
                            handleProductsListUpdateError(result)
                            return@queryProductDetails
                        }

                        productsManager.queryProductDetails(billingClient, BillingClient.SkuType.INAPP, productIds) { inAppResult, inAppProductDetails ->
                            val inAppResultCode = inAppResult.responseCode
                            Logger.log(this@GoogleBilling, "onSkuDetailsResponse(INAPP) response code: " + BillingResponse.getByCode(inAppResultCode).label)

                            if (inAppResultCode == BillingClient.BillingResponseCode.OK) {
                                retryHandler.resetWaitTime()

                                // Both lists come from the same productIds, queried once as
                                // subscriptions and once as in-app products. They are merged,
                                // in-app first, and added together.
                                val productDetails = inAppProductDetails + subsProductDetails

                                Logger.log(this@GoogleBilling, "Adding products, totalling " + productDetails.size + " products")
                                productsManager.addProducts(productDetails)

                                // The currency is taken from the first product in the stored list;
                                // with no products the currency is left unchanged.
                                getProductsList().firstOrNull()?.let { setCurrency(it.currencyCode) }
                                billingListener.onProductsUpdateFinished(true)
                                onComplete()

                            } else {
                                handleProductsListUpdateError(inAppResult)
                            }
                        }
                    }
                }
            }
        })
    }

    private fun handleProductsListUpdateError(result: BillingResult) {
        // The first lambda restarts the update and the second reports the failure to analytics and
        // the listener. Which one runs, and when, is decided by retryHandler.
        retryHandler.retry({
            startProductsListUpdate()
        }, {
            billingAnalytics.onProductQueryFailed(result.responseCode.toString() + " " + BillingResponse.getByCode(result.responseCode).label, result.debugMessage)
            billingListener.onProductsUpdateFinished(false)
        })
    }

    private fun setCurrency(currencyCode: String) {
        // Analytics receives a currency only once, while the local code is overwritten on every
        // successful product load.
        if (!billingAnalytics.isCurrencySet()) {
            billingAnalytics.setCurrency(currencyCode)
        }
        this@GoogleBilling.currencyCode = currencyCode
    }

    override fun getProductsList(): List<ProductInfo> {
        return productsManager.getProductInfoList()
    }

    override fun getProduct(productId: String): ProductInfo? {
        Logger.log(this@GoogleBilling, "Retrieving product; productId=$productId")
        return productsManager.getProductInfo(productId)
    }

    override fun updatePurchasesList() {
        // Shares the "updatePurchases" tag, so repeated calls before setup collapse into one
        // pending run.
        executeWhenInitialized("updatePurchases", object : Runnable {
            override fun run() {
                Logger.log(this@GoogleBilling, "Updating purchases")

                // Validator state, known purchases and subscription expirations are cleared first,
                // so the stored purchases reflect only what the new query returns.
                validator.removeAllPurchases()
                purchasedProductsManager.clearPurchases()
                resetSubscriptionExpirations()

                billingAnalytics.onRestorePurchasesRequested()
                // Passes true to the purchase handler, whereas the startup query in setupListener
                // passes false.
                queryPurchases(defaultQueryListener)
            }
        })
    }

    override fun getPurchases(): List<PurchaseInfo> {
        val purchasedProducts = purchasedProductsManager.getPurchasedProducts()
        return purchasedProducts.map { it.toPurchaseInfo() }
    }

    override fun getPurchase(productId: String): PurchaseInfo? {
        return purchasedProductsManager.getPurchase(productId)?.toPurchaseInfo()
    }

    /**
     * A second runnable parked under an existing tag replaces the earlier one, so only the latest
     * operation per tag runs after setup.
     */
    private fun executeWhenInitialized(tag: String, runnable: Runnable) {
        if (checkIfBillingIsAvailable()) {
            executor.execute(runnable)
        } else {
            pendingOperations[tag] = runnable
        }
    }

    private fun executeWhenProductsLoaded(runnable: Runnable) {
        if (productsManager.isEmpty()) {
            // The runnable runs from inside the product query callback rather than on the caller's
            // thread.
            startProductsListUpdate { runnable.run() }
        } else {
            runnable.run()
        }
    }

    private fun queryPurchases(listener: OnQueryPurchasesListener) {
        // Every query gets its own RetryHandler backed by a new one-thread scheduled pool, and
        // captures currencyCode as it is at call time.
        executeWhenInitialized("queryPurchases",
            PurchaseQuery(billingClient, billingAnalytics, listener, currencyCode,
                RetryHandler(Executors.newScheduledThreadPool(1))))
    }

    /**
     * Both verifiers receive the same builder; null is passed through unchanged.
     */
    fun setPayloadBuilder(builder: PayloadBuilder?) {
        validator.setPayloadBuilder(builder)
        subscriptionVerifier.payloadBuilder = builder
    }

    fun setCustomPlayerIdProvider(provider: CustomPlayerIdProvider?) {
        validator.setCustomPlayerIdProvider(provider)
    }

    fun setAdId(adId: String?) {
        validator.setAdId(adId)
    }

    private val defaultQueryListener by lazy {
        object: OnQueryPurchasesListener {
            override fun onPurchasesUpdate(resultCode: Int, purchases: MutableList<PurchaseCompat>) {
                purchaseHandler.handlePurchasesUpdate(resultCode, purchases, true)
            }
        }
    }

    /**
     * Lazy, so the runnable is built on first use when setup succeeds. It reads readiness again
     * when it runs on the executor, and it only loads products and queries purchases if the client
     * is still ready at that moment.
     */
    private val setupListener by lazy {
        object : Runnable {
            override fun run() {
                billingListener.onBillingStarted(checkIfBillingIsAvailable())

                if (checkIfBillingIsAvailable()) {
                    startProductsListUpdate()
                    // Purchases are cleared before the startup query so its results form a fresh
                    // list.
                    purchasedProductsManager.clearPurchases()
                    queryPurchases(object: OnQueryPurchasesListener {
                        override fun onPurchasesUpdate(resultCode: Int, purchases: MutableList<PurchaseCompat>) {
                            purchaseHandler.handlePurchasesUpdate(resultCode, purchases, false)
                        }
                    })
                }
            }
        }
    }

    /**
     * Placed after every property declaration: Kotlin runs initializers in order, so executor and
     * pendingOperations already exist if the setup callback fires.
     */
    init {
        billingClient.startConnection(object : BillingClientStateListener {

            override fun onBillingSetupFinished(result: BillingResult) {
                val resultCode = result.responseCode
                Logger.log(this@GoogleBilling, "onBillingSetupFinished resultCode: "+ BillingResponse.getByCode(resultCode).label)

                if (resultCode == BillingClient.BillingResponseCode.OK) {
                    retryHandler.resetWaitTime()
                    // Submitted before the parked operations, so on the single-thread executor the
                    // startup work runs first and the queued operations follow in map iteration
                    // order.
                    executor.execute(setupListener)

                    for (entry in pendingOperations.entries) {
                        executor.execute(entry.value)
                    }
                    // Cleared only after every entry has been submitted. A failed setup leaves
                    // parked operations waiting, and nothing here starts a new connection.
                    pendingOperations.clear()
                } else {
                    billingAnalytics.onInitializationFailed(result.responseCode.toString() + " " + BillingResponse.getByCode(result.responseCode).label, result.debugMessage)
                }
            }

            override fun onBillingServiceDisconnected() {
                // A disconnect is only logged; no reconnect or state change happens here.
                Logger.log(this@GoogleBilling, "onBillingServiceDisconnected")
            }
        })
    }
}
