/*
 * Keeps Play Billing ProductDetails keyed by product id and uses them to fill billing flow
 * builders and product info lookups. queryProductDetails builds one query over all given ids, then
 * hands the billing client's asynchronous result to the listener without storing it. Only the list
 * passed to addProducts is read by setDetails and the info methods. Until addProducts runs,
 * lookups return null, the info list is empty, and setDetails leaves the builder unchanged.
 */
package com.beltatia.platform.services.purchases.google.products

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import com.beltatia.platform.services.purchases.ProductInfo
import com.beltatia.platform.services.purchases.google.toProductInfo

class ProductDetailsManager : GoogleProductsManager {
    /**
     * Keyed by productId and replaced whole by addProducts, never merged.
     */
    private var products: Map<String, ProductDetails> = mapOf()

    override fun setDetails(
        purchaseParams: BillingFlowParams.Builder,
        productId: String
    ) {
        // An id that is not loaded is skipped without error, so the builder gets no product
        // details params for it.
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

    override fun setUpdateParams(
        purchaseParams: BillingFlowParams.Builder,
        oldPurchaseToken: String
    ) {
        // The old purchase token identifies the subscription being replaced, and the replacement
        // uses time proration.
        val updateParams =
            BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                .setOldPurchaseToken(oldPurchaseToken)
                .setSubscriptionReplacementMode(
                    BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION
                )
                .build()

        purchaseParams.setSubscriptionUpdateParams(updateParams)
    }


    override fun getProductInfoList(): List<ProductInfo> {
        // One ProductInfo is built per stored entry; the list is empty when nothing is loaded.
        return products.map { it.value.toProductInfo() }
    }

    override fun getProductInfo(productId: String): ProductInfo? {
        return products[productId]?.toProductInfo()
    }

    override fun queryProductDetails(
        billingClient: BillingClient,
        itemType: String,
        productIdList: List<String>,
        listener: (billingResult: BillingResult, list: List<Any>) -> Unit
    ) {
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                productIdList.map {
                    // Every id gets the same product type, so one query cannot mix item types.
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(it)
                        .setProductType(itemType)
                        .build()
                }
            )
            .build()

        // The listener runs when the billing client calls back, not before this method returns.
        billingClient.queryProductDetailsAsync(params) { billingResult, list ->
            listener.invoke(billingResult, list)
        }
    }


    override fun isEmpty(): Boolean = products.isEmpty()

    override fun addProducts(newProducts: List<Any>) {
        // Every element must be a ProductDetails or the cast throws ClassCastException; for
        // duplicate productIds the last one wins, so [a, b, a2] gives {a→a2, b}.
        products = newProducts.map { it as ProductDetails }.associateBy { it.productId }
    }
}
