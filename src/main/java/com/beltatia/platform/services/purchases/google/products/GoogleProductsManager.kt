package com.beltatia.platform.services.purchases.google.products

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.beltatia.platform.services.purchases.ProductInfo
import com.beltatia.platform.services.purchases.ProductsRetriever

/**
 * Implementations differ by item type: each one casts the untyped query results and the list given
 * to addProducts to its own item class.
 */
interface GoogleProductsManager : ProductsRetriever {

    /** Sets the item on the purchase args for the launch billing flow. */
    fun setDetails(purchaseParams: BillingFlowParams.Builder, productId: String)

    /** Sets the update params to be passed to the launch billing flow. */
    fun setUpdateParams(purchaseParams: BillingFlowParams.Builder, oldPurchaseToken: String)

    /** Query the product details based on parameters specified. */
    fun queryProductDetails(
        billingClient: BillingClient,
        itemType: String,
        productIdList: List<String>,
        listener: (billingResult: BillingResult, list: List<Any>) -> Unit,
    )

    /** Returns the product info of every managed product. */
    fun getProductInfoList(): List<ProductInfo>

    /** true if managed list of Google products is empty */
    fun isEmpty(): Boolean

    /** Replaces the managed products with the given list. */
    fun addProducts(newProducts: List<Any>)
}
