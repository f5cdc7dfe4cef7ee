/*
 * Consumes Google Play purchases whose sku is listed in consumableSkus; any other sku counts as
 * done, and onSuccess is called at once. For a consumable, consumeProduct logs analytics, then
 * consume checks and records the token under this instance's lock so the same token is not sent
 * twice while a request is in flight. The billing listener clears the token. On OK it removes the
 * purchase and calls onSuccess; on any other code it retries through retryHelper with a fresh
 * listener. billingClient must be assigned before the first consumable is consumed.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.eldatec.libs.billing.google.BillingResponse
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.PurchaseErrorType
import com.beltatia.platform.services.purchases.PurchasesStoreType
import com.beltatia.platform.services.purchases.analytics.PurchasesAnalytics
import java.util.Locale

class PurchaseConsumer(
    internal var consumableSkus: List<String>,
    private val purchasesAnalytics: PurchasesAnalytics,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val retryHelper: RetryHelper,
) {
    // Tokens with a consume request in flight, used to skip duplicate requests
    private val tokensToBeConsumed = mutableSetOf<String>()
    /**
     * lateinit: consumePurchase throws UninitializedPropertyAccessException if this is still
     * unset.
     */
    lateinit var billingClient: BillingClient

    fun consumeProduct(
        purchase: GooglePurchase,
        onSuccess: () -> Unit
    ) {
        // For example, with consumableSkus = [coins] a purchase of sku "vip" never reaches the
        // billing client.
        if (isNonConsumable(purchase.sku)) {
            onSuccess()
            return
        }

        // Locale.ROOT keeps the lowercased enum name the same on every device locale.
        val purchaseStore = PurchasesStoreType.GOOGLE.name.lowercase(Locale.ROOT)
        purchasesAnalytics.onConsumeRequested(purchase.sku, purchaseStore, purchase.gameProductId)
        Logger.log(this, "Consuming product; sku=${purchase.sku}")
        consume(purchase, onSuccess)
    }

    private fun isNonConsumable(sku: String) = !consumableSkus.contains(sku)

    /**
     * Locks on this instance, the same monitor the listener uses, so the check in
     * isAlreadyConsuming and the add happen as one step.
     */
    @Synchronized
    private fun consume(
        purchase: GooglePurchase,
        onSuccess: () -> Unit
    ) {
        // A duplicate returns without calling its onSuccess; only the callback of the request
        // already in flight runs.
        if (isAlreadyConsuming(purchase.sku, purchase.token)) return

        tokensToBeConsumed.add(purchase.token)
        // The key is shared by every purchase, so the failure retry below uses the same wait
        // state.
        retryHelper.resetWaitTime("consumePurchase")
        consumePurchase(purchase.token, getConsumeListener(purchase, onSuccess))
    }

    /**
     * A new listener is built for each attempt. Each one holds the same purchase and onSuccess, so
     * a retry that later succeeds still runs the original callback.
     */
    fun getConsumeListener(
        purchase: GooglePurchase,
        onSuccess: () -> Unit
    ): ConsumeResponseListener = ConsumeResponseListener { billingResult, _ ->
        Logger.log(purchase, "onConsumeResponse resultCode: ${BillingResponse.getByCode(billingResult.responseCode).label}")
        // Removed before the result is checked, so a later consumeProduct for this token during a
        // retry wait is not skipped. Under the lock that consume holds for its check and add.
        synchronized(this@PurchaseConsumer) { tokensToBeConsumed.remove(purchase.token) }
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            purchasedProductsManager.removePurchase(purchase)
            purchasesAnalytics.onConsumeSucceeded(purchase.sku)
            onSuccess.invoke()
        } else {
            Logger.log(purchase, "consume failed reason:${billingResult.debugMessage}")
            // The retry calls consumePurchase directly, so it skips the duplicate check, does not
            // re-add the token and logs no new request analytics.
            retryHelper.retryInfinitely("consumePurchase") {
                consumePurchase(purchase.token, getConsumeListener(purchase, onSuccess))
            }
        }
    }


    /**
     * Only the token decides; sku is used just for the analytics event.
     */
    private fun isAlreadyConsuming(sku: String, purchaseToken: String): Boolean {
        if (tokensToBeConsumed.contains(purchaseToken)) {
            Logger.log(this, "Token was already scheduled to be consumed - skipping...")
            purchasesAnalytics.onConsumeFailed(
                sku,
                PurchaseErrorType.ALREADY_CONSUMING.errorCode,
                "Already scheduled to be consumed"
            )
            return true
        }

        return false
    }

    /**
     * Returns at once; the listener runs later, when the billing client delivers the result.
     */
    fun consumePurchase(purchaseToken: String, onConsumeListener: ConsumeResponseListener) {
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()

        billingClient.consumeAsync(consumeParams, onConsumeListener)
    }

}
