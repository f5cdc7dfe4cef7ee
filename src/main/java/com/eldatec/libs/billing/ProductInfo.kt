/*
 * Describes a store product with its price both as display text and in micros.
 */
package com.eldatec.libs.billing

data class ProductInfo(val sku: String,
                       val price: String,
                       val microsPrice: Long,
                       val name: String,
                       val currencyCode: String,
                       val productType: ProductType) {

    /**
     * Uses an order different from the constructor, e.g. name "Gems", sku "g1", price "$0.99",
     * currency "USD", micros 990000, IN_APP gives "Gems;g1;$0.99;USD;990000;IN_APP".
     */
    fun toBuilderString(): String {
        return "$name;$sku;$price;$currencyCode;$microsPrice;${productType.name}"
    }
}
