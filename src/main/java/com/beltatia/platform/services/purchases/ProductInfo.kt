/*
 * Holds one store product's display and pricing data and can write it as a semicolon-separated
 * string.
 */
package com.beltatia.platform.services.purchases

data class ProductInfo(
    val sku: String,
    val price: String,
    val microsPrice: Long,
    val name: String,
    val currencyCode: String
) {
    fun toBuilderString(): String {
        // microsPrice is divided by a million as a Float, so 1990000 is written as 1.99.
        return "${this.name};${this.sku};${this.price};${this.currencyCode};${this.microsPrice / 1E6f}"
    }
}
