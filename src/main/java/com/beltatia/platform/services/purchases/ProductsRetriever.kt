package com.beltatia.platform.services.purchases

/**
 * Looks up a loaded product; null when the store has not loaded it.
 */
interface ProductsRetriever {
    /**
     * Null is an expected answer, not an error.
     */
    fun getProductInfo(productId: String): ProductInfo?
}
