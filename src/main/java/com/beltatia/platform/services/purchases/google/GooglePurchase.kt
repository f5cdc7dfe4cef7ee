/*
 * Models a Google Play purchase along with the fields that receipt verification fills in
 * afterwards, and converts it to the store-independent Purchase. Set and map identity rests on
 * order id, sku and purchase time. The id property joins order id and token, and is used to match
 * against verified purchases.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient
import com.eldatec.libs.billing.ReceiptType
import com.beltatia.platform.services.purchases.Purchase

/**
 * A Google purchase as the store reports it, plus what receipt verification learns about it.
 */
data class GooglePurchase(
    val signature: String,
    val itemType: String,
    val currencyCode: String,
    val orderId: String,
    val packageName: String,
    val sku: String,
    val purchaseTime: Long,
    val purchaseState: Int,
    val developerPayload: String,
    var acknowledged: Boolean,
    val token: String,
    val originalJson: String,
    var subscriptionExpireTime: Long,
    var freeTrial: Boolean = false,
    var account: String = "",
    var upgraded: Boolean = false,
    var cancellationDateTime: Long = 0L,
    var receiptType: ReceiptType = ReceiptType.PRODUCTION,
    var validationRetryCount: Int = 0,
    val gameProductId: String? = null,
) {
    /**
     * Values compared with purchaseState. Only PURCHASED purchases are acknowledged or verified,
     * and PENDING ones are skipped.
     */
    companion object {
        const val PURCHASED = 0
        const val PENDING = 4
    }

    /**
     * Built from orderId, sku and purchaseTime only, so the fields that verification fills in later
     * do not change it.
     */
    override fun hashCode(): Int {
        return orderId.hashCode() + sku.hashCode() - purchaseTime.hashCode()
    }

    /**
     * Uses the same three fields as hashCode. Two reports of one purchase that differ in
     * acknowledgement or verification data are therefore equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is GooglePurchase && other.orderId == orderId && other.sku == sku &&
                other.purchaseTime == purchaseTime
    }

    /**
     * Joined with a slash, so order "A" with token "t" gives "A/t".
     */
    val id get() = "$orderId/$token"

    val isSubscription get() = itemType == BillingClient.ProductType.SUBS
}

/**
 * Passes on receipt type and expiry but drops the free-trial, account, upgrade, cancellation and
 * acknowledgement fields.
 */
internal fun GooglePurchase.toDomain(): Purchase =
    Purchase(
        sku = sku,
        orderId = orderId,
        currencyCode = currencyCode,
        purchaseTime = purchaseTime,
        receiptType = receiptType,
        subsExpirationDate = subscriptionExpireTime,
        purchaseJson = originalJson,
        signature = signature
    )
