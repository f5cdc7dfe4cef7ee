/*
 * Holds the Google purchases currently owned, using GooglePurchase equality, and finds them by
 * sku. Each change is synchronized and swaps in a new set.
 */
package com.beltatia.platform.services.purchases.google

import com.eldatec.libs.core.Logger

class PurchasedProductsManager {

    private var purchasedProducts: Set<GooglePurchase> = emptySet()

    fun getPurchase(sku: String): GooglePurchase? {
        Logger.log(this, "Getting purchase with id: $sku")
        // Matches on sku alone, so when several held purchases share a sku, the first the set
        // yields is returned.
        return purchasedProducts.find { it.sku == sku }
    }

    @Synchronized
    fun addPurchase(purchase: GooglePurchase) {
        // A purchase already held is replaced by the newer object.
        purchasedProducts = purchasedProducts - purchase + purchase
    }

    @Synchronized
    fun removePurchase(purchase: GooglePurchase) {
        purchasedProducts = purchasedProducts - purchase
    }

    @Synchronized
    fun clearPurchases() {
        purchasedProducts = emptySet()
    }
}
