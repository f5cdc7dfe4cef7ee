package com.beltatia.platform_unity.services.purchases

/**
 * The restore result sent to Unity as JSON.
 */
internal data class RestorePurchasesArgs(
    val success: Boolean,
    val purchases: List<RestoredPurchase>
)
