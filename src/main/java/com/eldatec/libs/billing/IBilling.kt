package com.eldatec.libs.billing

import android.app.Activity
import com.eldatec.libs.billing.internal.ConsumeOperation

/**
 * Store-independent billing API; lists returned here are refreshed asynchronously, so reads may
 * return stale or empty data.
 */
interface IBilling {

    /**
     * @param productId product to request
     * @param activity, activity where to perform the request
     */
    fun requestPurchase(productId: String, activity: Activity)

    /**
     * @param productId product to request
     * @param activity, activity where to perform the request
     * @param customTrackingParams, custom parameters to track with the transaction
     */
    fun requestPurchase(productId: String, activity: Activity,
                        gameLocation: String?, customTrackingParams: Map<String, String>?)

    /**
     * @param productId products id to request
     * @param activity, activity where to perform the request
     */
    fun requestSubscription(productId: String, activity: Activity)

    /**
     * @param productId products id to request
     * @param activity, activity where to perform the request
     * @param customTrackingParams, custom parameters to track with the transaction
     * @param idsToReplace product ids to be replaced by this subscription
     */
    fun requestSubscription(productId: String, activity: Activity,
                            gameLocation: String?, customTrackingParams: Map<String, String>?,
                            idsToReplace: Array<String>?)

    /**
     * This method will consume a purchase based on the structure that holds
     * the product ID and the Purchase Token
     *
     * @param consumeOperation in which is contained the information needed to perform a consume operation
     */
    fun consumeProduct(consumeOperation: ConsumeOperation)

    /**
     * Get the current list of products that are saved in the BillingProcessor.
     * NOTE: the products list is updated asynchronously
     *
     * @return the current list of Products
     */
    fun getProductsList(): List<ProductInfo>

    /**
     * Update the Product list.
     * NOTE: the whole products list is updated asynchronously
     */
    fun updateProductsList()

    /**
     * Get the current list of purchases done inside the application (not yet consumed)
     * NOTE: the purchase list is updated asynchronously
     *
     * @return the current list of Purchases
     */
    fun getPurchases(): List<PurchaseInfo>

    /**
     * This will update the current queried purchases by doing a queryPurchases asynchronous request.
     * NOTE: the purchase list is updated asynchronously
     */
    fun updatePurchasesList()

    /**
     * Searches for a product present in the list
     *
     * @param productId product to search for
     * @return null if product was not found, ProductInfo with the information if it was found
     */
    fun getProduct(productId: String) : ProductInfo?

    /**
     * Searches for a purchase present in the list
     *
     * @param productId purchase to search for
     * @return null if purchase was not found, PurchaseInfo with the information if it was found
     */
    fun getPurchase(productId: String) : PurchaseInfo?

    /**
     * Check if in app billing is available for the current user
     *
     * @return true if in app billing is available
     */
    fun checkIfBillingIsAvailable(): Boolean

    /**
     * Clear subscription which have expired, this can solve the new subscription purchase for
     * subscriptions which have already expired.
     */
    fun resetSubscriptionExpirations()

    /**
     * This method will release the billing processor and purge any callback
     */
    fun onDestroy()

}
