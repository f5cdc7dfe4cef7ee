/*
 * Holds one purchase result in a form that does not depend on the billing library, and converts it
 * to the public PurchaseInfo. Equality compares only hashCode values built from orderId, productId
 * and purchaseTime, so the mutable fields never affect whether two instances are equal.
 */
package com.eldatec.libs.billing.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.eldatec.libs.billing.PurchaseInfo
import com.eldatec.libs.billing.ReceiptType

/**
 * This is a main object that is a representation of purchase result.
 * */
internal data class PurchaseCompat(
    val signature: String,
    val itemType: String,
    val currencyCode: String,
    val orderId: String,
    val originalOrderId: String,
    val packageName: String,
    val productId: String,
    val purchaseTime: Long,
    val purchaseState: Int,
    val developerPayload: String,
    var isAcknowledged: Boolean,
    val token: String,
    val originalJson: String,
    var subscriptionExpireTime: Long,
    val isAutoRenewing: Boolean,
    var isFreeTrial: Boolean = false,
    var account: String = "",
    var isUpgraded: Boolean = false,
    var cancellationDateTime: Long = 0L,
    var receiptType: ReceiptType = ReceiptType.PRODUCTION,
    private val originalPurchase: Purchase?,
) {
    /**
     * PurchaseAcknowledger acknowledges only when purchaseState equals PURCHASED.
     */
    companion object {
        const val PURCHASED = 0
        const val CANCELED = 1
        const val REFUNDED = 2
        const val PENDING = 4
    }

    override fun hashCode(): Int {
        // Adds the order and product hashes, then subtracts the time hash, with Int arithmetic
        // wrapping on overflow. Changes to the var fields such as isAcknowledged leave this value
        // unchanged.
        return orderId.hashCode() + productId.hashCode() - purchaseTime.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        val hashCode = hashCode()
        return other != null && hashCode == other.hashCode()
    }

    /**
     * Joins orderId and token with a slash, so orderId "A" and token "t" give "A/t".
     */
    val id get() = "$orderId/$token"

    val isSubscription get() = itemType == BillingClient.SkuType.SUBS

    /**
     * Reads subscriptionExpireTime and isFreeTrial as they stand when this is called, since both
     * are mutable.
     */
    fun toPurchaseInfo(): PurchaseInfo {
        return PurchaseInfo(
            sku = productId,
            orderId = orderId,
            token = token,
            isSubscription = isSubscription,
            subscriptionExpireTime = subscriptionExpireTime,
            isFreeTrial = isFreeTrial
        )
    }
}
