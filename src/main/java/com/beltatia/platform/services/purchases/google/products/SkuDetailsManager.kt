/*
 * Does the same job as the ProductDetails-based manager through the older SkuDetails API, keyed by
 * sku. queryProductDetails sends every id in one request and passes the result to the listener.
 * addProducts replaces the stored map. setDetails and the info lookups read only that stored map.
 */
package com.beltatia.platform.services.purchases.google.products

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.beltatia.platform.services.purchases.ProductInfo
import com.beltatia.platform.services.purchases.google.toProductInfo

class SkuDetailsManager : GoogleProductsManager {
    /**
     * Holds the details from the last addProducts call, keyed by sku.
     */
    private var products: Map<String, SkuDetails> = mapOf()

    @Suppress("DEPRECATION")
    override fun setDetails(
        purchaseParams: BillingFlowParams.Builder,
        productId: String
    ) {
        // The suppression covers the deprecated setSkuDetails call; an unknown sku leaves the
        // builder untouched.
        products[productId]?.let { purchaseParams.setSkuDetails(it) }
    }

    override fun setUpdateParams(
        purchaseParams: BillingFlowParams.Builder,
        oldPurchaseToken: String
    ) {
        val updateParams =
            BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                .setOldPurchaseToken(oldPurchaseToken)
                .setSubscriptionReplacementMode(
                    BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION
                )
                .build()
        purchaseParams.setSubscriptionUpdateParams(updateParams)

    }

    override fun getProductInfoList(): List<ProductInfo> = products.map { it.value.toProductInfo() }

    override fun getProductInfo(productId: String): ProductInfo? = products[productId]?.toProductInfo()

    override fun queryProductDetails(
        billingClient: BillingClient,
        itemType: String,
        productIdList: List<String>,
        listener: (billingResult: BillingResult, list: List<Any>) -> Unit
    ) {
        // The whole id list goes into one request with a single item type.
        val params =
                SkuDetailsParams.newBuilder()
                    .setSkusList(productIdList)
                    .setType(itemType).build()

        // The older callback can deliver a null list, so it is turned into an empty list and the
        // listener never receives null.
        billingClient.querySkuDetailsAsync(params) { billingResult, list ->
            listener.invoke(billingResult, list ?: emptyList())
        }
    }

    override fun isEmpty(): Boolean = products.isEmpty()

    override fun addProducts(newProducts: List<Any>) {
        // Each element must be a SkuDetails or the cast throws; duplicate skus keep the last
        // entry.
        products = newProducts.map { it as SkuDetails }.associateBy { it.sku }
    }
}
