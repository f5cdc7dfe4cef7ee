/*
 * Sets the contract for getting product details from a BillingClient, holding them, exposing them
 * as ProductInfo and filling a BillingFlowParams.Builder before a purchase starts. Query results
 * come back untyped and must be passed to addProducts before lookups can find them.
 */
package com.eldatec.libs.billing.google.products

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.eldatec.libs.billing.ProductInfo

/**
 * Interface used to manage the products used with the BillingClient.
 */
internal interface ProductsManager {

    fun setDetails(purchaseParams: BillingFlowParams.Builder, productId: String)

    fun setUpdateParams(purchaseParams: BillingFlowParams.Builder, oldPurchaseToken: String)

    fun getProductInfoList(): List<ProductInfo>

    fun getProductInfo(productId: String): ProductInfo?

    fun queryProductDetails(
        billingClient: BillingClient,
        itemType: String,
        productIdList: List<String>,
        listener: (BillingResult, List<*>) -> Unit
    )

    fun isEmpty(): Boolean

    /**
     * The elements are untyped here, and SkuDetailsManager casts each one to SkuDetails.
     */
    fun addProducts(newProducts: List<*>)
}
