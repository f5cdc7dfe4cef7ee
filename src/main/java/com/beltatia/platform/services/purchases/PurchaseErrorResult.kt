/*
 * The sku of a failed purchase, the kind of failure, and its message.
 */
package com.beltatia.platform.services.purchases

data class PurchaseErrorResult(
    val sku: String,
    val type: PurchaseErrorType,
    val errorMessage: String
)
