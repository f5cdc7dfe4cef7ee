/*
 * Converts product details from both the newer ProductDetails and the older SkuDetails billing
 * types into the library's ProductInfo, taking the price from the one-time offer for in-app items
 * and from the first paid pricing phase for subscriptions.
 */
package com.eldatec.libs.billing.google

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.SkuDetails
import com.eldatec.libs.billing.ProductInfo
import com.eldatec.libs.billing.ProductType

private const val FREE_TRIAL_PRICE = 0L

internal fun ProductDetails.toProductInfo(): ProductInfo {
    val productType = ProductType.mapType(productType)
    val priceInfo = if (productType == ProductType.SUBSCRIPTION) {
        getSubsPrice()
    } else {
        getInAppPrice()
    }

    return ProductInfo(
        sku = productId,
        price = priceInfo.price,
        microsPrice = priceInfo.microsPrice,
        name = title,
        productType = productType,
        currencyCode = priceInfo.currencyCode
    )
}

/**
 * Missing one-time offer details give an empty price string, zero micros and an empty currency
 * code.
 */
private fun ProductDetails.getInAppPrice(): PriceInfo {
    return PriceInfo(
        price = oneTimePurchaseOfferDetails?.formattedPrice ?: "",
        microsPrice = oneTimePurchaseOfferDetails?.priceAmountMicros ?: 0,
        currencyCode = oneTimePurchaseOfferDetails?.priceCurrencyCode ?: ""
    )
}

/**
 * Looks only at the first subscription offer and skips zero-priced phases, so phases [0, 4990000]
 * yield 4990000; with no offer, or only free phases, the result has empty strings and zero micros.
 */
private fun ProductDetails.getSubsPrice(): PriceInfo {
    val subscriptionOfferDetailsList = subscriptionOfferDetails ?: emptyList()
    val pricingPhaseList = subscriptionOfferDetailsList
        .firstOrNull()?.pricingPhases?.pricingPhaseList ?: emptyList()
    val priceOfPhase = pricingPhaseList.firstOrNull { it.priceAmountMicros != FREE_TRIAL_PRICE }
    return PriceInfo(
        price = priceOfPhase?.formattedPrice ?: "",
        microsPrice = priceOfPhase?.priceAmountMicros ?: 0,
        currencyCode = priceOfPhase?.priceCurrencyCode ?: ""
    )
}

internal fun SkuDetails.toProductInfo(): ProductInfo =
    ProductInfo(
        sku = sku,
        price = price,
        microsPrice = priceAmountMicros,
        name = title,
        productType = ProductType.mapType(type),
        currencyCode = priceCurrencyCode
    )
