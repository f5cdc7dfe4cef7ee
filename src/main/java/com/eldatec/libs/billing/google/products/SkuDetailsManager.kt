/*
 * Implements ProductsManager with the deprecated SkuDetails API. queryProductDetails asks the
 * BillingClient for details asynchronously and hands the raw list to the listener. The caller must
 * then pass that list to addProducts, which replaces the cached map keyed by SKU. The lookups,
 * ProductInfo conversion and setDetails all read that map, so none of them see products until
 * addProducts has run.
 */
package com.eldatec.libs.billing.google.products

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.eldatec.libs.billing.ProductInfo
import com.eldatec.libs.billing.google.toProductInfo

/**
 * Manager used to manage products with SkuDetails.
 */
@Suppress("DEPRECATION")
internal class SkuDetailsManager : ProductsManager {

    private var products: Map<String, SkuDetails> = mapOf()

    override fun setDetails(purchaseParams: BillingFlowParams.Builder, productId: String) {
        // If the productId is unknown, the builder is left unchanged and no error is raised.
        products[productId]?.let(purchaseParams::setSkuDetails)
    }

    override fun setUpdateParams(purchaseParams: BillingFlowParams.Builder, oldPurchaseToken: String) {
        // This always uses time proration when it replaces the subscription identified by
        // oldPurchaseToken.
        val updateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
            .setOldPurchaseToken(oldPurchaseToken)
            .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION)
            .build()
        purchaseParams.setSubscriptionUpdateParams(updateParams)
    }

    override fun getProductInfoList(): List<ProductInfo> = products.map { it.value.toProductInfo() }

    override fun getProductInfo(productId: String): ProductInfo? = products[productId]?.toProductInfo()

    override fun queryProductDetails(
        billingClient: BillingClient,
        itemType: String,
        productIdList: List<String>,
        listener: (BillingResult, List<*>) -> Unit
    ) {
        val skuDetailsParams = SkuDetailsParams.newBuilder()
            .setSkusList(productIdList)
            .setType(itemType)
            .build()

        // A null details list from the client reaches the listener as an empty list.
        billingClient.querySkuDetailsAsync(skuDetailsParams) { result, skuDetails ->
            listener(result, skuDetails.orEmpty())
        }
    }

    override fun isEmpty(): Boolean = products.isEmpty()

    override fun addProducts(newProducts: List<*>) {
        // This replaces the map instead of merging into it. An element that is not SkuDetails
        // throws ClassCastException, and with duplicate SKUs the last one wins.
        products = newProducts
            .map { it as SkuDetails }
            .associateBy(SkuDetails::getSku)
    }
}
