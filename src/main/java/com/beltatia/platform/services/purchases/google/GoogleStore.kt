/*
 * Implements the store interface on top of the Play Billing client. At construction it opens a
 * connection; after the connection is set up it loads product details and then queries owned
 * purchases for the purchases handler. Work that needs a ready client goes through
 * executeWhenInitialized. That method runs the work on a single-thread executor, or parks it by
 * tag in pendingOperations until onBillingSetupFinished reports OK. Purchase and subscription
 * requests first make sure products are loaded, record analytics and the chosen product on the
 * shared purchaseUpdated listener, and then launch the billing flow. A failed product load is
 * reported and retried through retryHelper under the "requestProductsData" key, and each success
 * resets that key's wait time.
 */
package com.beltatia.platform.services.purchases.google

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.eldatec.libs.core.Logger
import com.eldatec.libs.billing.CustomPlayerIdProvider
import com.eldatec.libs.billing.google.BillingResponse
import com.eldatec.libs.billing.google.ProductNotAvailableException
import com.beltatia.platform.services.purchases.IStore
import com.beltatia.platform.services.purchases.PayloadBuilder
import com.beltatia.platform.services.purchases.ProductInfo
import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.PurchaseRequestInfo
import com.beltatia.platform.services.purchases.PurchasesListener
import com.beltatia.platform.services.purchases.PurchasesStoreType
import com.beltatia.platform.services.purchases.analytics.PurchasesAnalytics
import com.beltatia.platform.services.purchases.google.products.GoogleProductsManager
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifier
import com.beltatia.platform.services.purchases.telemetry.PurchasesTelemetry
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class GoogleStore(
    internal val billingClient: BillingClient,
    private var skuList: List<String>,
    private val purchasesAnalytics: PurchasesAnalytics,
    private val purchasesListener: PurchasesListener,
    private val purchaseUpdated: PurchaseUpdatedListener,
    private val purchasesHandler: PurchasesHandler,
    private val validator: ReceiptVerifier,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val retryHelper: RetryHelper,
    private val productsManager: GoogleProductsManager,
    private val purchaseConsumer: PurchaseConsumer,
    private val unfinishedTransactionsManager: UnfinishedTransactionsManager,
    private val payloadBuilder: PayloadBuilder,
    private val purchasesTelemetry: PurchasesTelemetry
) : IStore {
    /**
     * Runnables submitted here run one at a time in submission order, away from the caller's
     * thread.
     */
    internal val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Keyed by tag, so a second request with the same tag made before setup finishes replaces the
     * first, and only the latest runnable per tag is run. mutableMapOf keeps insertion order,
     * which sets the order in which the parked work is flushed.
     */
    private val pendingOperations = mutableMapOf<String, Runnable>()
    /**
     * Stays empty until a product load succeeds with at least one product. The setter mirrors
     * every value into purchaseUpdated so both always hold the same currency.
     */
    internal var currencyCode: String = ""
        private set(value) {
            field = value
            purchaseUpdated.currencyCode = value
        }

    /**
     * Only init passes a real onConnected. A disconnect just logs, and reconnection happens lazily
     * when executeWhenInitialized finds the client DISCONNECTED.
     */
    private fun startConnection(onConnected: () -> Unit = {}) {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                Logger.log(this@GoogleStore, "onBillingServiceDisconnected")
            }

            override fun onBillingSetupFinished(result: BillingResult) {
                val code = result.responseCode
                Logger.log(
                    this@GoogleStore,
                    "onBillingSetupFinished resultCode: ${BillingResponse.getByCode(code).label}"
                )
                // Any other code does nothing, so parked operations stay queued until a later
                // connection attempt succeeds.
                when (code) {
                    BillingClient.BillingResponseCode.OK -> {
                        retryHelper.resetWaitTime("requestProductsData")
                        // Parked work is submitted to the executor rather than run inline, and it
                        // is queued before onConnected so it runs ahead of anything onConnected
                        // submits.
                        pendingOperations.forEach { (_, runnable) ->
                            executor.execute(runnable)
                        }
                        pendingOperations.clear()
                        onConnected()
                    }
                    BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                        purchasesListener.onPurchasesDisabled(result.debugMessage)
                    }
                }
            }
        })
    }

    init {
        purchasesTelemetry.setupTelemetry()
        // The initial product and purchase load starts only after a successful setup, because it
        // is passed as onConnected.
        startConnection(this::loadInitialSetup)
    }

    override fun updateInstance(
        productsList: List<String>,
        consumablesList: List<String>,
        enabledServicesList: List<String>
    ) {
        // The new lists take effect before the reload below, which waits for a ready client like
        // any other initialized work.
        skuList = productsList
        purchaseConsumer.consumableSkus = consumablesList
        validator.enabledServices = enabledServicesList
        purchasesTelemetry.setupTelemetry()
        loadInitialSetup()
    }

    private fun loadInitialSetup() {
        // Purchases are queried only from the products onComplete, after currencyCode has been
        // set. PurchaseQuery therefore captures the loaded currency rather than an empty string.
        startProductsListUpdate {
            queryPurchases(false) { purchases ->
                purchasesHandler.handlePurchases(purchases, false)
            }
        }
    }

    private val isBillingAvailable: Boolean
        get() = billingClient.isReady

    override fun requestPurchase(sku: String, activity: Activity, gameLocation: String) {
        // When no products are held or the client is not ready, products are reloaded first. If
        // that load fails, the retries carry this runnable along, so the purchase starts only
        // after a later load succeeds.
        executeWhenProductsLoaded {
            Logger.log(this@GoogleStore, "Requesting purchase; sku=$sku")
            // setupPurchase has already sent the analytics and error events before it throws, so
            // the catch only ends the request.
            try {
                setupPurchase(sku, gameLocation, false)
            } catch (ex: ProductNotAvailableException) {
                return@executeWhenProductsLoaded
            }
            val params = BillingFlowParams.newBuilder()
            productsManager.setDetails(params, sku)
            launchBillingFlow(sku, activity, params)
        }
    }

    override fun requestSubscription(
        sku: String,
        activity: Activity,
        gameLocation: String,
        idToReplace: String?
    ) {
        executeWhenProductsLoaded {
            Logger.log(this@GoogleStore, "Requesting subscription; sku=$sku")
            try {
                setupPurchase(sku, gameLocation, true)
            } catch (_: ProductNotAvailableException) {
                return@executeWhenProductsLoaded
            }
            val params = BillingFlowParams.newBuilder()
            productsManager.setDetails(params, sku)
            // A null idToReplace is looked up as an empty sku. The replacement parameters are
            // added only when a stored purchase with a non-empty token is found; otherwise a plain
            // new subscription is launched.
            val idToReplaceToken = getPurchase(idToReplace ?: "")?.token
            if (!idToReplaceToken.isNullOrEmpty()) {
                productsManager.setUpdateParams(params, idToReplaceToken)
            }
            launchBillingFlow(sku, activity, params)
        }
    }

    /**
     * The start event and flow metric are recorded before the product check, so they are sent even
     * for a sku that turns out to be missing.
     */
    private fun setupPurchase(sku: String, gameLocation: String, isSubs: Boolean) {
        val product = getProduct(sku)
        // Null when payloadBuilder returns no data or the data lacks the product id key.
        val payload = gameProductId
        purchasesAnalytics.onPurchaseStarted(
            sku,
            gameLocation,
            PurchasesStoreType.GOOGLE.name.lowercase(),
            payload
        )
        purchasesTelemetry.preparePurchaseFlowMetric(sku)
        if (product == null) {
            retryHelper.resetWaitTime("requestProductsData")
            sendProductNotFoundEvent(sku)
            throw ProductNotAvailableException()
        }
        // Written only after the product is found, so a throwing request leaves the previous
        // request's values in place.
        purchaseUpdated.currentProduct = PurchaseRequestInfo(sku, isSubs)
        purchaseUpdated.gameProductId = payload
    }

    private fun sendProductNotFoundEvent(sku: String) {
        purchasesAnalytics.onProductNotLoaded(sku)
        purchasesListener.onPurchaseError(
            PurchaseErrorResult(
                sku,
                PurchaseErrorType.PRODUCT_NOT_LOADED,
                "Product $sku not found"
            )
        )
    }

    private fun launchBillingFlow(
        sku: String,
        activity: Activity,
        purchaseParams: BillingFlowParams.Builder
    ) {
        Logger.log(this, "Google billing launching purchase")
        // Only the immediate result of the launch is checked here. With OK, nothing further
        // happens in this method.
        val billingResult = billingClient.launchBillingFlow(activity, purchaseParams.build())
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            purchasesAnalytics.onPaymentFailed(
                sku,
                billingResult.responseCode,
                billingResult.debugMessage
            )
            purchasesListener.onPurchaseError(
                PurchaseErrorResult(
                    sku,
                    PurchaseErrorType.FAILED,
                    "Google SDK Failed with code ${billingResult.responseCode}"
                )
            )
        }
    }

    override fun finishTransaction(sku: String, isRestore: Boolean) {
        Logger.log(this, "Finishing transaction for $sku")
        // Nothing happens when no purchase is stored for the sku.
        getPurchase(sku)?.also { purchase ->
            purchaseConsumer.consumeProduct(purchase) {
                unfinishedTransactionsManager.removeUnfinishedTransaction(sku)

                // The unfinished transaction is removed before this check, so an already-processed
                // purchase is still cleared but sends no success event.
                if (purchasesHandler.getAlreadyProcessedPurchases().contains(purchase.id)) return@consumeProduct

                val isConsumable = purchaseConsumer.consumableSkus.contains(sku)
                // A success is counted for a fresh purchase, or for a restore of a consumable. For
                // example, restoring a non-consumable sku sends nothing.
                if (!isRestore || isConsumable) {
                    purchasesAnalytics.onPurchaseSucceeded(sku)
                }
            }
        }
    }

    override fun requestProducts() {
        startProductsListUpdate()
    }

    // Subscriptions are queried first, then in-app products; both lists are added together.
    private fun startProductsListUpdate(
        onComplete: () -> Unit = {}
    ) {
        // All loads share this tag. While the client is not ready, repeated calls collapse into
        // one parked load that keeps only the most recent onComplete.
        executeWhenInitialized("updateProducts") {
            // With an empty skuList nothing is queried and onComplete is not called.
            if (skuList.isNotEmpty()) {
                purchasesTelemetry.prepareLoadProductMetric()
                productsManager.queryProductDetails(
                    billingClient,
                    BillingClient.ProductType.SUBS,
                    skuList
                ) { billingSubSResult, subsProductDetails ->
                    val subsResultCode = billingSubSResult.responseCode
                    Logger.log(
                        this@GoogleStore,
                        "onSkuDetailsResponse(SUBS) resultCode: ${BillingResponse.getByCode(subsResultCode).label}"
                    )
                    // A SUBS failure skips the INAPP query and reports zero loaded products.
                    if (subsResultCode != BillingClient.BillingResponseCode.OK) {
                        handleProductsListUpdateError(billingSubSResult, 0, onComplete)
                    } else {
                        productsManager.queryProductDetails(
                            billingClient,
                            BillingClient.ProductType.INAPP,
                            skuList
                        ) { billingInAppResult, inAppProductDetails ->
                            Logger.log(
                                this@GoogleStore,
                                "onSkuDetailsResponse(INAPP) response code: ${
                                    BillingResponse.getByCode(billingInAppResult.responseCode).label
                                }"
                            )
                            when (billingInAppResult.responseCode) {
                                BillingClient.BillingResponseCode.OK -> {
                                    retryHelper.resetWaitTime("requestProductsData")
                                    // In-app details come first, then subscriptions. For example,
                                    // 3 in-app plus 4 subscription details give 7 products.
                                    val updatedProducts = inAppProductDetails + subsProductDetails
                                    Logger.log(
                                        this@GoogleStore,
                                        "Adding products, totalling ${updatedProducts.size} products"
                                    )
                                    productsManager.addProducts(updatedProducts)
                                    // The metric gets the count of skus still missing. With 10
                                    // skus and 7 loaded, it gets 3.
                                    purchasesTelemetry.sendLoadProductSuccessMetric(
                                        skuList.size - updatedProducts.size
                                    )
                                    // The currency comes from the first product in the manager's
                                    // list. An empty list leaves currencyCode unchanged.
                                    getProductsList().firstOrNull()?.also { currencyCode = it.currencyCode }
                                    // notLoadedSkus is read after addProducts, so it reflects the
                                    // products just added.
                                    purchasesListener.onProductsUpdateFinished(notLoadedSkus)
                                    onComplete()
                                }
                                else -> {
                                    // Only the subscription count is passed, so every in-app sku
                                    // is counted as not loaded.
                                    val loadedProductsCount = subsProductDetails.size
                                    handleProductsListUpdateError(
                                        billingInAppResult,
                                        loadedProductsCount,
                                        onComplete
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports the failure, records the missing count, and retries the whole load, SUBS query
     * included. For example, 10 skus with 4 subscriptions loaded sends 6 as the error metric. The
     * same onComplete is carried into the retry, so waiting callers run once a later attempt
     * succeeds.
     */
    internal fun handleProductsListUpdateError(
        billingResult: BillingResult,
        loadedProductsCount: Int,
        onComplete: () -> Unit
    ) {
        purchasesListener.onProductsUpdateFailed("Google SDK failed with code ${billingResult.responseCode}")
        val errorMetric = "${billingResult.responseCode} ${billingResult.debugMessage}"
        purchasesTelemetry.sendLoadProductErrorMetric(
            errorMetric,
            skuList.size - loadedProductsCount
        )
        purchasesTelemetry.increaseLoadProductMetricRetries()
        retryHelper.retryInfinitely("requestProductsData") {
            startProductsListUpdate(onComplete)
        }
    }

    /**
     * Keeps skuList order and checks each sku against all loaded products. A sku listed twice and
     * not loaded appears twice.
     */
    internal val notLoadedSkus: List<String>
        get() = getProductsList().let { loadedProducts ->
            skuList.filter { sku -> loadedProducts.firstOrNull { it.sku == sku } == null }
        }

    override fun getProductsList(): List<ProductInfo> = productsManager.getProductInfoList()

    private fun getProduct(sku: String): ProductInfo? {
        Logger.log(this, "Retrieving product; sku=$sku")
        return productsManager.getProductInfo(sku)
    }

    override fun restorePurchases() {
        // Clearing the validator's stored purchases runs on the executor just before the restore
        // query is submitted.
        executeWhenInitialized("restorePurchases") {
            purchasesAnalytics.onRestoreRequested()
            Logger.log(this@GoogleStore, "Restoring purchases")
            validator.removeAllPurchases()
            queryPurchases(true) { purchases ->
                purchasesHandler.handlePurchases(purchases, true)
            }
        }
    }

    private fun getPurchase(sku: String): GooglePurchase? = purchasedProductsManager.getPurchase(sku)

    // Runs now if billing is ready; otherwise queues by tag until the connection is set up.
    private fun executeWhenInitialized(tag: String, runnable: Runnable) {
        // When the client is not ready, the connection is restarted only if its state is fully
        // DISCONNECTED. A client that is still connecting gets no second start, and the runnable
        // waits for its setup.
        if (isBillingAvailable) {
            executor.execute(runnable)
        } else {
            pendingOperations[tag] = runnable
            if (billingClient.connectionState == BillingClient.ConnectionState.DISCONNECTED) {
                startConnection()
            }
        }
    }

    /**
     * When products are held and the client is ready, the runnable runs at once on the caller's
     * thread rather than on the executor.
     */
    private fun executeWhenProductsLoaded(runnable: Runnable) {
        if (productsManager.isEmpty() || !isBillingAvailable) {
            startProductsListUpdate { runnable.run() }
        } else {
            runnable.run()
        }
    }

    /**
     * currencyCode and gameProductId are read when this is called, not when the query runs. The
     * initial and restore queries share one tag, so while the client is not ready a parked one
     * replaces the other.
     */
    private fun queryPurchases(
        isRestore: Boolean,
        listener: (List<GooglePurchase>) -> Unit
    ) = executeWhenInitialized("queryPurchases", PurchaseQuery(
        billingClient, purchasesAnalytics, listener, currencyCode,
        gameProductId, retryHelper, purchasedProductsManager, isRestore))

    fun setCustomPlayerIdProvider(customPlayerIdProvider: CustomPlayerIdProvider?) {
        validator.setCustomPlayerIdProvider(customPlayerIdProvider)
    }

    /**
     * Recomputed on every read from the payload builder's current data.
     */
    private val gameProductId: String?
        get() {
            val payloadData = payloadBuilder.onPayloadRequested() ?: return null
            return payloadData["__wildlife_platform_productid"]
        }
}
