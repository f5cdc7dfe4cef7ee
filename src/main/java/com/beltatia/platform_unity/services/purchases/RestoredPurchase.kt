package com.beltatia.platform_unity.services.purchases

/**
 * One restored purchase as Unity reads it from the restore JSON.
 */
internal data class RestoredPurchase(
    val productId: String,
    val orderId: String,
    val subExpirationDate: Long
)
