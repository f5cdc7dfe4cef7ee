package com.beltatia.platform.services.purchases

/**
 * The product of the purchase flow in progress.
 */
internal data class PurchaseRequestInfo(
    val sku: String,
    val isSubscription: Boolean
)
