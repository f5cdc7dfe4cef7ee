/*
 * Holds the product list last passed to setProducts and looks products up in it. The list starts
 * empty, so a lookup before setProducts returns null.
 */
package com.beltatia.platform.services.purchases.flexion

import com.beltatia.platform.services.purchases.ProductInfo
import com.beltatia.platform.services.purchases.ProductsRetriever

/**
 * Keeps the products the Flexion billing service loaded.
 */
internal class FlexionProductsManager : ProductsRetriever {
    private var products: List<ProductInfo> = emptyList()

    fun setProducts(products: List<ProductInfo>) {
        this.products = products
    }

    fun getProducts(): List<ProductInfo> = products

    /**
     * Matches on sku. If two products share a sku, the first in list order is returned.
     */
    override fun getProductInfo(productId: String): ProductInfo? = products.find { it.sku == productId }
}
