/*
 * Holds one price as display text, an amount in micros and a currency code.
 */
package com.eldatec.libs.billing.google

internal data class PriceInfo(
    val price: String,
    val microsPrice: Long,
    val currencyCode: String
)
