package com.beltatia.platform.services.purchases

/**
 * Subscription expiry, purchase JSON and signature default to 0 and empty strings when a store
 * does not supply them.
 */
internal data class Purchase(
    val sku: String,
    val orderId: String,
    val currencyCode: String,
    val purchaseTime: Long,
    val receiptType: ReceiptType,
    val subsExpirationDate: Long = 0L,
    val purchaseJson: String = "",
    val signature: String = "",
)
