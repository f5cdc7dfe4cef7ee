/*
 * Adapts the Xiaomi platform integration to the shared IBilling contract. Products come from the
 * two lists passed in, and purchases are forwarded to MiPlatformIntegration, after a Mi account
 * sign-in when the user is not yet signed in. A single operationInProgress flag blocks further
 * purchases until the MiPurchaseFinishedListener callback clears it. In debug mode, successful
 * purchases are counted per SKU in shared preferences: consumeProduct decrements those counts and
 * getPurchases lists the SKUs with a positive count. Outside debug mode nothing is stored,
 * consumption reports success and no purchases are listed.
 */
package com.eldatec.libs.billing.xiaomi

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.eldatec.libs.billing.BillingAnalytics
import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.ConsumeInfo
import com.eldatec.libs.billing.IBilling
import com.eldatec.libs.billing.ProductInfo
import com.eldatec.libs.billing.PurchaseInfo
import com.eldatec.libs.billing.internal.ConsumeOperation
import com.eldatec.libs.billing.utils.BroadcastBillingListener
import com.eldatec.libs.core.Logger

internal class XiaomiBilling(
    private val miIntegration: MiPlatformIntegration,
    private val consumablesInfos: List<ProductInfo>,
    private val nonConsumablesInfos: List<ProductInfo>,
    private val billingAnalytics: BillingAnalytics,
    private val billingListener: BroadcastBillingListener,
    private val isDebug: Boolean,
    context: Context,
    appKey: String,
    appId: String
) : IBilling {

    /**
     * Set when a purchase is handed to Xiaomi and cleared only in that purchase's finished
     * callback; until it runs, checkIfBillingIsAvailable returns false and new purchase requests
     * fail as already processing.
     */
    private var operationInProgress: Boolean = false

    /**
     * Holds the debug purchase counts, one int per SKU under the key PURCHASE_PREFIX + sku.
     */
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(BILLING_PREFS, Context.MODE_PRIVATE)

    companion object {
        // Used as the orderId of every ConsumeInfo, since consumption here has no real order to
        // refer to.
        private const val ORDER_ID_NOT_SUPPORTED = "order_id_not_supported_xiaomi"
        private const val BILLING_PREFS = "com.topfreegames.billing"
        const val PURCHASE_PREFIX = "xiaomi_debug_purchase::"
    }

    // public methods

    init {
        try {
            // The context must be an Activity because it is cast here; only
            // ExceptionInInitializerError is caught and reported as a failed start.
            miIntegration.init(context as Activity, appId, appKey, isDebug)
            billingListener.onBillingStarted(true)

        } catch (e: ExceptionInInitializerError) {
            billingListener.onBillingStarted(false)
        }
    }

    fun authenticateOnMiCenter() {
        miIntegration.authenticateOnGameCenter(null)
    }

    /**
     * True only when no purchase is waiting for its callback and the integration reports itself
     * initialised.
     */
    override fun checkIfBillingIsAvailable(): Boolean {
        return !operationInProgress && miIntegration.isInitialized
    }

    override fun requestPurchase(productId: String, activity: Activity) {
        requestPurchase(productId, activity, null, null)
    }

    override fun requestPurchase(productId: String, activity: Activity, gameLocation: String?, customTrackingParams: Map<String, String>?) {
        Logger.log(this, "Requesting purchase; productId=$productId")
        // Checks run in order: busy, not initialised, then sign-in; these early failures go only
        // to analytics, and billingListener gets no purchase result.
        if (operationInProgress) {
            billingAnalytics.onPurchaseFailed_AlreadyProcessing(productId, gameLocation)
            return
        }

        if (!miIntegration.isInitialized) {
            billingAnalytics.onPurchaseFailed_GeneralIssue(productId, 0, null)
            return
        }

        if (miIntegration.loggedOnMiCenter()) {
            performRequestPurchase(productId, gameLocation, customTrackingParams)
        } else {
            // The purchase continues only after a successful sign-in; a failed sign-in passes its
            // return code to analytics.
            miIntegration.authenticateOnGameCenter(object : MiPlatformIntegration.OnMiAuthenticationFinished {
                override fun onMiAuthenticationFinished(authenticated: Boolean, retCode: Int) {
                    if (!authenticated) {
                        billingAnalytics.onPurchaseFailed_GeneralIssue(productId, retCode, null)
                        return
                    }
                    performRequestPurchase(productId, gameLocation, customTrackingParams)
                }
            })
        }
    }

    private fun performRequestPurchase(productId: String, gameLocation: String?, customTrackingParams: Map<String, String>?) {
        val product = getProduct(productId)
        if (product == null) {
            // unknown product: report the failure without calling Xiaomi
            billingListener.onPurchaseFinished(PurchaseInfo(productId), BillingListener.PurchaseResult.FAILED)
            billingAnalytics.onPurchaseFailed_ProductNotFound(productId, null)
            return
        }

        // Set only after the product lookup, so an unknown product never leaves the flag stuck.
        operationInProgress = true
        billingAnalytics.onPurchaseInitiated(productId, gameLocation, customTrackingParams ?: emptyMap())
        // The callback stores the debug count only on success and clears the flag on every
        // outcome.
        val finishedListener = MiPurchaseFinishedListener(billingAnalytics, billingListener) { success, purchaseInfo ->
            if (success && isDebug) {
                savePurchasedCount(purchaseInfo)
            }
            operationInProgress = false
        }
        // SKUs found in nonConsumablesInfos go through buyNonConsumable; every other known product
        // is bought as a consumable with quantity 1.
        if (isSubscription(productId)) {
            miIntegration.buyNonConsumable(productId, finishedListener)
        } else {
            miIntegration.buyConsumable(productId, 1, finishedListener)
        }
    }

    /**
     * Adds the quantity from miBuyOfflineInfo to the stored total; for example, a stored 2 plus a
     * purchase of 1 gives 3.
     */
    private fun savePurchasedCount(purchaseInfo: MiPurchaseInfo) {
        val editor = sharedPreferences.edit()
        val key = PURCHASE_PREFIX + purchaseInfo.sku
        val count = sharedPreferences.getInt(key, 0)
        editor.putInt(key, count + purchaseInfo.miBuyOfflineInfo.count)
        editor.apply()
    }

    override fun consumeProduct(consumeOperation: ConsumeOperation) {
        val sku = consumeOperation.productId
        val consumeInfo = ConsumeInfo(productId = sku, orderId = ORDER_ID_NOT_SUPPORTED)
        val key = PURCHASE_PREFIX + consumeOperation.productId
        val count = sharedPreferences.getInt(key, 0)
        // In debug mode each consume removes one stored unit: a count of 3 becomes 2, while a
        // count of 0 stays 0 and the consume reports failure.
        if (isDebug && count > 0) {
            val editor = sharedPreferences.edit()
            editor.putInt(key, count - 1)
            editor.apply()
        }
        // Xiaomi doesn't need consumption, i.e. all purchases are consumable, unless its debug mode and
        // purchase info is empty (reset, etc.)
        val success = !isDebug || count > 0
        billingListener.onConsumeFinished(consumeInfo, success)
    }

    override fun requestSubscription(productId: String, activity: Activity) {
        //so Xiaomi does not support subscriptions
    }

    override fun requestSubscription(productId: String, activity: Activity, gameLocation: String?, customTrackingParams: Map<String, String>?, idsToReplace: Array<String>?) {
        //so Xiaomi does not support subscriptions
    }

    /**
     * Reports success at once because the product data is the constructor lists; nothing is
     * fetched.
     */
    override fun updateProductsList() {
        Logger.log(this, "Products are stored locally when using Xiaomi services")
        billingListener.onProductsUpdateFinished(true)
    }

    override fun updatePurchasesList() {
        //xiaomi doesn't need to do this since IAP are storeLocally
    }

    override fun getProductsList(): List<ProductInfo> {
        return consumablesInfos + nonConsumablesInfos
    }

    /**
     * Linear search through consumables, then non-consumables; if a SKU appears twice, the first
     * match is returned.
     */
    override fun getProduct(productId: String): ProductInfo? {
        Logger.log(this, "Retrieving product; productId=$productId")
        (consumablesInfos + nonConsumablesInfos).forEach { product ->
            if (product.sku == productId) {
                return product
            }
        }
        return null
    }

    /**
     * Decides the purchase call in performRequestPurchase: membership in nonConsumablesInfos alone
     * routes a SKU to buyNonConsumable.
     */
    private fun isSubscription(productId: String): Boolean {
        for (i in nonConsumablesInfos.indices) {
            if (productId == nonConsumablesInfos[i].sku) {
                return true
            }
        }
        return false
    }

    override fun getPurchases(): List<PurchaseInfo> {
        if (!isDebug) {
            return emptyList()
        }

        // Each product with a positive debug count yields one PurchaseInfo with an empty order id
        // and token, whatever the count.
        return getProductsList()
            .mapNotNull {
                val key = PURCHASE_PREFIX + it.sku
                val count = sharedPreferences.getInt(key, 0)
                if (count > 0) {
                    PurchaseInfo(sku = it.sku, orderId = "", token = "")
                } else {
                    null
                }
            }
    }

    override fun getPurchase(productId: String): PurchaseInfo? {
        return null
    }

    override fun resetSubscriptionExpirations() {
        //xiaomi does not support subscriptions
    }

    override fun onDestroy() {
        //no need to do anything
    }
}
