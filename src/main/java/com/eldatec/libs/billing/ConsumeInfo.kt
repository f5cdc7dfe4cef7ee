/*
 * Pairs a product id with an order id as one value.
 */
package com.eldatec.libs.billing

data class ConsumeInfo(val productId: String, val orderId: String)
