/*
 * Contract for a store backend, covering product configuration through updateInstance, product
 * loading, purchases, subscriptions with an optional id to replace, finishing transactions,
 * restores and the loaded product list.
 */
package com.beltatia.platform.services.purchases

import android.app.Activity

interface IStore {
    fun updateInstance(
        productsList: List<String>,
        consumablesList: List<String>,
        enabledServicesList: List<String>
    )

    fun requestProducts()
    fun requestPurchase(sku: String, activity: Activity, gameLocation: String)
    fun requestSubscription(sku: String, activity: Activity, gameLocation: String, idToReplace: String?)
    fun finishTransaction(sku: String, isRestore: Boolean)
    fun restorePurchases()
    fun getProductsList(): List<ProductInfo>
    
}
