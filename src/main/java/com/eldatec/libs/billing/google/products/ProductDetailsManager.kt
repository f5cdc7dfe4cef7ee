/*
 * Keeps the ProductDetails of the last query, keyed by product id, and builds Google Play purchase
 * parameters from them. queryProductDetails asks the BillingClient for the given ids and passes
 * its answer to the listener without storing it. Only once that list is handed to addProducts do
 * setDetails, getProductInfo and getProductInfoList find those products.
 */
package com.eldatec.libs.billing.google.products

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import com.eldatec.libs.billing.ProductInfo
import com.eldatec.libs.billing.google.toProductInfo

/**
 * Manager used to manage products with ProductDetails.
 */
internal class ProductDetailsManager : ProductsManager {

    private var products: Map<String, ProductDetails> = mapOf()

    override fun setDetails(purchaseParams: BillingFlowParams.Builder, productId: String) {
        // An unknown id leaves the builder without product details.
        products[productId]?.let { productDetails ->
            purchaseParams.setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build()
                )
            )
        }
    }

    override fun setUpdateParams(purchaseParams: BillingFlowParams.Builder, oldPurchaseToken: String) {
        // For replacing a subscription: the token names the purchase being replaced, and the
        // replacement mode is fixed to time proration for every update.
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
        // Every id is asked for with the same itemType, so one query covers one product type, and
        // mixed types take separate queries.
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                productIdList.map {
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(it)
                        .setProductType(itemType)
                        .build()
                }
            )
            .build()

        billingClient.queryProductDetailsAsync(params) { result, productDetails ->
            listener(result, productDetails)
        }
    }

    override fun isEmpty(): Boolean = products.isEmpty()

    /**
     * Each element must be a ProductDetails or the cast throws ClassCastException, which leaves
     * the old map in place.
     */
    override fun addProducts(newProducts: List<*>) {
        // Replaces the whole map; duplicate product ids keep the last one.
        products = newProducts
            .map { it as ProductDetails }
            .associateBy(ProductDetails::getProductId)
    }
}
