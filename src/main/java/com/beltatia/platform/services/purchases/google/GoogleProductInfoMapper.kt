/*
 * Converts Google Play product objects, both the newer ProductDetails and the older SkuDetails,
 * into the shared ProductInfo. Subscriptions and one-time products read their price from different
 * offer structures, and only the ProductDetails path needs fallbacks.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.SkuDetails
import com.beltatia.platform.services.purchases.ProductInfo

/**
 * A pricing phase priced at zero micros counts as a free trial and is passed over when the
 * subscription price is picked.
 */
private const val FREE_TRIAL_PRICE = 0L

/**
 * Subscriptions keep their price in the first paid pricing phase of their first offer, one-time
 * products in their one-time offer; missing prices give an empty string and zero micros.
 */
internal fun ProductDetails.toProductInfo(): ProductInfo {
    if (productType == BillingClient.ProductType.SUBS) {
        val pricingPhaseList = subscriptionOfferDetails?.firstOrNull()
            ?.pricingPhases?.pricingPhaseList ?: emptyList()
        // With phases priced 0 and then 4990000 micros, the second phase is chosen. If every phase
        // is free or there is no offer, no phase is found and the empty defaults apply.
        val priceOfPhase = pricingPhaseList.firstOrNull { it.priceAmountMicros != FREE_TRIAL_PRICE }
        return ProductInfo(
            sku = productId,
            price = priceOfPhase?.formattedPrice ?: "",
            microsPrice = priceOfPhase?.priceAmountMicros ?: 0,
            name = title,
            currencyCode = priceOfPhase?.priceCurrencyCode ?: ""
        )
    }
    // Every product type other than SUBS takes this path.
    return ProductInfo(
        sku = productId,
        price = oneTimePurchaseOfferDetails?.formattedPrice ?: "",
        microsPrice = oneTimePurchaseOfferDetails?.priceAmountMicros ?: 0,
        name = title,
        currencyCode = oneTimePurchaseOfferDetails?.priceCurrencyCode ?: ""
    )
}

/**
 * Copies each field as it is, with no fallback values.
 */
internal fun SkuDetails.toProductInfo(): ProductInfo =
    ProductInfo(
        sku = sku,
        price = price,
        microsPrice = priceAmountMicros,
        name = title,
        currencyCode = priceCurrencyCode
    )
