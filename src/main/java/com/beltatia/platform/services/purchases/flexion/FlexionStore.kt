/*
 * Implements IStore on the FLX SDK. Construction starts the FLX application init and the startup
 * flow. Only startup success creates a billing service for the current sku list. When the billing
 * service succeeds, the store keeps the service, caches product info in flexionProductsManager and
 * replays the purchases it already holds, then reports skus that have no product info and marks
 * itself initialized. Every purchase result, replayed or new, goes through one handler that routes
 * it by result code to success, cancel or failure reporting in purchasesAnalytics and
 * purchasesListener.
 */
package com.beltatia.platform.services.purchases.flexion

import android.app.Activity
import android.content.Context

import com.solsalor.fdk.BillingService
import com.solsalor.fdk.FLX
import com.solsalor.fdk.ItemDefinition
import com.solsalor.fdk.ItemType
import com.solsalor.fdk.PurchaseResult
import com.solsalor.fdk.PurchaseResultCode
import com.solsalor.fdk.slho
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.IStore
import com.beltatia.platform.services.purchases.ProductInfo
import com.beltatia.platform.services.purchases.Purchase
import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.PurchasesListener
import com.eldatec.libs.billing.ReceiptType
import com.beltatia.platform.services.purchases.analytics.PurchasesAnalytics

internal class FlexionStore(
    private val context: Context,
    private val purchasesAnalytics: PurchasesAnalytics,
    private val purchasesListener: PurchasesListener,
    private val flexionProductsManager: FlexionProductsManager,
    private val flexionChannelRetriever: IFlexionChannelRetriever,
    private var skuList: List<String>
) : IStore {

    /**
     * Stays null until billing-service creation succeeds, and calls made through it use ?. so they
     * do nothing before then.
     */
    private var billingService: BillingService? = null
    /**
     * Set only at the end of billing-service success, after products are cached and earlier
     * purchases replayed; requestPurchase refuses to proceed while it is false.
     */
    private var isInitialized = false

    /**
     * The context must be an Activity, because the cast below throws ClassCastException otherwise.
     * Both the application init and the startup flow are started here, and only the startup flow's
     * success continues to the billing service.
     */
    init {
        FLX.initApplication()
            .context(context.applicationContext)
            .onSuccess { Logger.log(this@FlexionStore, "Flexion application initialized!") }
            .onError {
                Logger.log(
                    this@FlexionStore,
                    "Flexion application initialization failed: ${it?.message()}"
                )
            }
            .start()

        (context as Activity).also { activity ->
            FLX.initStartupFlow()
                .activity(activity)
                .onSuccess {
                    Logger.log(this@FlexionStore, "Flexion initialized successfully. Initializing Billing Service...")
                    createBillingService(activity)
                }
                .onError {
                    // Startup failure disables purchases with the SDK message, or "unknown" when
                    // the error or its message is null.
                    purchasesListener.onPurchasesDisabled(it?.message() ?: "unknown")
                    Logger.log(this@FlexionStore, "Flexion initialized failed: ${it?.message()}")
                }
                .start()
        }
    }

    /**
     * New purchases and the purchases returned at creation both pass through onPurchaseResult, so
     * they are handled the same way.
     */
    private fun createBillingService(activity: Activity) {
        FLX.createBillingService(activity)
            .itemDefinitions(getItemDefinitions())
            .purchaseListener { onPurchaseResult(it) }
            .onSuccess { result ->
                this.billingService = result.billingService
                flexionProductsManager.setProducts(result.items.map {
                    ProductInfo(
                        it.id,
                        it.price,
                        it.priceAmountMicros.toLong(),
                        it.title,
                        it.priceCurrencyCode
                    )
                })

                // Each purchase the service already holds is handled like a new one (finished,
                // reported to analytics and the listener) before the store counts as initialized.
                for (purchaseResult in result.getPurchases()) {
                    onPurchaseResult(purchaseResult)
                }
                // Runs after setProducts so the missing-sku check sees the freshly cached
                // products.
                this.purchasesListener.onProductsUpdateFinished(getNotLoadedSkus())

                this.isInitialized = true
                Logger.log(this@FlexionStore, "Flexion Billing Service initialization success!")
            }
            .onError {
                Logger.log(
                    this@FlexionStore,
                    "Flexion Billing Service initialization failed! ${it?.message()}"
                )
                this.purchasesListener.onPurchasesDisabled(it?.message() ?: "unknown")
            }
            .start()
    }

    private fun getItemDefinitions(): List<ItemDefinition> {
        return skuList.map { ItemDefinition.of(ItemType.IN_APP, it) }
    }

    /**
     * Example: skuList [a, b, c] with products cached for a and c gives [b].
     */
    private fun getNotLoadedSkus(): List<String> {
        val products = getProductsList()
        return skuList.filter { sku -> products.none { it.sku == sku } }
    }

    /**
     * SUCCESS and INCOMPLETE both count as success, USER_CANCELLED as a cancel, and every other
     * code, PENDING included, goes to the failure handler.
     */
    private fun onPurchaseResult(purchaseResult: PurchaseResult) {
        Logger.log(this, "onPurchasesUpdated resultCode: ${purchaseResult.getResultCode()}")

        when (purchaseResult.resultCode) {
            PurchaseResultCode.SUCCESS, PurchaseResultCode.INCOMPLETE -> onPurchaseResultSuccess(
                purchaseResult
            )
            PurchaseResultCode.USER_CANCELLED -> onPurchaseResultCanceled(purchaseResult)
            else -> onPurchaseResultFailed(purchaseResult)
        }
    }

    private fun onPurchaseResultSuccess(purchaseResult: PurchaseResult) {
        Logger.log(this, "onPurchasesResult: Success")

        // The transaction is finished with the SDK before the receipt is built; analytics receives
        // no flow data here, so null is passed.
        purchaseResult.finishTransaction()
        val receipt = purchaseResult.toDomain()

        purchasesAnalytics.onPaymentSucceeded(
            sku = receipt.sku,
            transactionId = receipt.orderId,
            transactionDate = receipt.purchaseTime,
            storeProvider = getStoreProvider(),
            purchasesFlowAnalyticsData = null
        )

        purchasesAnalytics.onPurchaseSucceeded(receipt.sku)
        purchasesListener.onPurchaseSuccess(receipt)
    }

    private fun onPurchaseResultCanceled(purchaseResult: PurchaseResult) {
        Logger.log(this, "onPurchasesResult: Canceled")

        // A cancel is recorded as both a cancel and a failure with the USER_CANCELED code, then
        // the same error goes to the listener.
        val error = PurchaseErrorResult(
            purchaseResult.getItemDefinition().getItemId(),
            PurchaseErrorType.USER_CANCELED,
            "User canceled the purchase of ${purchaseResult.getItemDefinition().getItemId()}"
        )

        purchasesAnalytics.onPurchaseCanceled(error.sku)
        purchasesAnalytics.onPurchaseFailed(error.sku, error.type.errorCode, error.errorMessage)
        purchasesListener.onPurchaseError(error)
    }

    private fun onPurchaseResultFailed(purchaseResult: PurchaseResult) {
        Logger.log(this, "onPurchasesResult: Failed")

        // PENDING reaches this handler through the else branch and is reported as
        // PURCHASE_PENDING, while other codes become FAILED. The SDK's description becomes the
        // message, and both payment-failed and purchase-failed events are recorded.
        val errorType = if (purchaseResult.getResultCode() == PurchaseResultCode.PENDING)
            PurchaseErrorType.PURCHASE_PENDING
        else
            PurchaseErrorType.FAILED

        val error = PurchaseErrorResult(
            purchaseResult.getItemDefinition().getItemId(),
            errorType,
            purchaseResult.getDescription()
        )

        purchasesAnalytics.onPaymentFailed(error.sku, error.type.errorCode, error.errorMessage)
        purchasesAnalytics.onPurchaseFailed(error.sku, error.type.errorCode, error.errorMessage)
        purchasesListener.onPurchaseError(error)
    }

    /**
     * Before initialization the caller gets a FAILED error and no analytics event is recorded.
     * Otherwise the start is recorded and the SDK purchase begins. Its outcome arrives later
     * through onPurchaseResult, while onError here covers only a failure to start.
     */
    override fun requestPurchase(sku: String, activity: Activity, gameLocation: String) {
        if (!isInitialized) {
            Logger.log(this, "Cannot request purchase while Flexion is not fully initialized!")
            purchasesListener.onPurchaseError(
                PurchaseErrorResult(sku, PurchaseErrorType.FAILED, "Flexion has not initialized yet.")
            )
            return
        }

        purchasesAnalytics.onPurchaseStarted(sku, gameLocation, getStoreProvider(), null)
        Logger.log(this, "Requesting purchase; productId=$sku")

        billingService?.purchase(ItemDefinition.of(ItemType.IN_APP, sku))
            ?.developerPayload("")
            ?.onSuccess { Logger.log(this@FlexionStore, "Flexion purchase initiated!") }
            ?.onError {
                purchasesListener.onPurchaseError(
                    PurchaseErrorResult(
                        sku,
                        PurchaseErrorType.FAILED,
                        it?.message() ?: "unknown"
                    )
                )
                Logger.log(this@FlexionStore, "Flexion purchase failed to initiate! ${it?.message()}")
            }
            ?.start()
    }

    override fun requestProducts() {}

    override fun requestSubscription(
        sku: String,
        activity: Activity,
        gameLocation: String,
        idToReplace: String?
    ) {
    }

    override fun getProductsList(): List<ProductInfo> {
        return flexionProductsManager.getProducts()
    }

    override fun restorePurchases() {}

    override fun finishTransaction(sku: String, isRestore: Boolean) {}

    /**
     * Uses the constructor context, and the declared slho reaches callers unchanged.
     */
    @Throws(slho::class)
    fun getStoreUrl(): String {
        return flexionChannelRetriever.getStoreUrl(context)
    }

    private fun getStoreProvider(): String {
        return flexionChannelRetriever.getStoreProvider(context)
    }

    /**
     * Only productsList replaces skuList. An existing service refreshes its item definitions at
     * once; if the service does not exist yet, createBillingService builds its definitions from
     * the new list later.
     */
    override fun updateInstance(
        productsList: List<String>,
        consumablesList: List<String>,
        enabledServicesList: List<String>
    ) {
        skuList = productsList
        billingService?.refreshItemDefinitions(getItemDefinitions())
    }

    /**
     * receiptType is SANDBOX only when the store provider name equals "test_mode", otherwise
     * PRODUCTION; sku comes from the item definition, the other fields from the purchase.
     */
    private fun PurchaseResult.toDomain(): Purchase {
        return Purchase(
            sku = this.getItemDefinition().getItemId(),
            orderId = this.getPurchase().getOrderId(),
            currencyCode = this.getPurchase().getItem().getPriceCurrencyCode(),
            purchaseTime = this.getPurchase().getPurchaseTime().time,
            receiptType = if (getStoreProvider() == "test_mode") ReceiptType.SANDBOX else ReceiptType.PRODUCTION,
            purchaseJson = this.getPurchase().getPurchaseJson(),
            signature = this.getPurchase().getSignature()
        )
    }
}
