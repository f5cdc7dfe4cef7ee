/*
 * Forwards every purchase call to the single IStore it was built with. The
 * setCustomPlayerIdProvider and getStoreUrl calls check the concrete store type and do nothing, or
 * return empty, for the other store. Constructing a manager stores it in a static field.
 * getInstance throws until one has been built and afterwards returns the most recent one.
 */
package com.beltatia.platform.services.purchases

import android.app.Activity
import com.solsalor.fdk.slho
import com.eldatec.libs.billing.CustomPlayerIdProvider
import com.beltatia.platform.services.purchases.flexion.FlexionStore
import com.beltatia.platform.services.purchases.google.GoogleStore

class PurchasesStoreManager(private val store: IStore) {

    fun requestPurchase(sku: String, activity: Activity, gameLocation: String) {
        store.requestPurchase(sku, activity, gameLocation)
    }

    /**
     * When idToReplace is left null, no existing subscription id is passed to the store.
     */
    fun requestSubscription(sku: String, activity: Activity, gameLocation: String, idToReplace: String? = null) {
        store.requestSubscription(sku, activity, gameLocation, idToReplace)
    }

    fun restorePurchases() {
        store.restorePurchases()
    }

    fun getProductsList(): List<ProductInfo> {
        return store.getProductsList()
    }

    fun updateInstance(productsList: List<String>, consumablesList: List<String>, enabledServicesList: List<String>) = store.updateInstance(productsList, consumablesList, enabledServicesList)

    fun requestProducts() {
        store.requestProducts()
    }

    /**
     * Only a GoogleStore accepts a custom player id provider; for a Flexion store this call is
     * silently ignored.
     */
    fun setCustomPlayerIdProvider(customPlayerIdProvider: CustomPlayerIdProvider?) {
        if (store is GoogleStore) {
            store.setCustomPlayerIdProvider(customPlayerIdProvider)
        }
    }

    /**
     * Any store other than FlexionStore returns an empty string.
     */
    @Throws(slho::class)
    fun getStoreUrl(): String {
        return if (store is FlexionStore) {
            store.getStoreUrl()
        } else ""
    }

    fun finishTransaction(sku: String, isRestore: Boolean) {
        store.finishTransaction(sku, isRestore)
    }

    companion object {
        /**
         * Holds the most recently constructed manager; each new construction replaces it.
         */
        private var instance: PurchasesStoreManager? = null

        fun getInstance(): PurchasesStoreManager {
            return instance
                    ?: throw IllegalStateException("You must init the support manager module before calling this method. Start by calling BillingManager.init(context).")
        }
    }

    /**
     * Runs during construction, so merely creating a manager makes it the global instance.
     */
    init { instance = this }
}
