/*
 * Holds one completed purchase's identity, time and receipt type, and the expiration, JSON and
 * signature default to 0 or empty when not given.
 */
package com.beltatia.platform.services.purchases

import com.eldatec.libs.billing.ReceiptType

data class Purchase(
    val sku: String,
    val orderId: String,
    val currencyCode: String,
    val purchaseTime: Long,
    val receiptType: ReceiptType,
    val subsExpirationDate: Long = 0L,
    val purchaseJson: String = "",
    val signature: String = "",
)
