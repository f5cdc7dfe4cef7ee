/*
 * Keeps an in-memory set of known purchases and swaps it for a new immutable set on each change. A
 * list from getPurchasedProducts is therefore a snapshot that later edits don't affect.
 */
package com.eldatec.libs.billing.google

import com.eldatec.libs.core.Logger

internal class PurchasedProductsManager {

    private var purchasedProducts: Set<PurchaseCompat> = emptySet()

    fun getPurchasedProducts(): List<PurchaseCompat> = purchasedProducts.toList()

    fun getPurchase(productId: String): PurchaseCompat? {
        Logger.log(this, "Getting purchase with id: $productId")
        // If several purchases share the product id, the first one in set order is returned.
        return purchasedProducts.find { it.productId == productId }
    }

    fun addPurchase(purchase: PurchaseCompat) {
        purchasedProducts = purchasedProducts + purchase
    }

    fun removePurchase(purchase: PurchaseCompat) {
        purchasedProducts = purchasedProducts - purchase
    }

    fun clearPurchases() {
        purchasedProducts = emptySet()
    }
}
