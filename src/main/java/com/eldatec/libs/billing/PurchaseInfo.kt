/*
 * Carries the details of one purchase, with defaults so callers can pass just a sku.
 */
package com.eldatec.libs.billing

open class PurchaseInfo @JvmOverloads constructor(
    val sku: String,
    val orderId: String = "",
    val token: String = "",
    val isSubscription: Boolean = false,
    val subscriptionExpireTime: Long = 0,
    val isFreeTrial: Boolean = false,
    var errorCode: Int = 0
) {
    /**
     * Only sku, orderId and token decide equality, as in hashCode; the expiry, trial and mutable
     * errorCode fields are ignored.
     */
    override fun equals(other: Any?): Boolean {
        return other is PurchaseInfo &&
            sku == other.sku &&
            orderId == other.orderId &&
            token == other.token
    }

    override fun hashCode(): Int {
        return sku.hashCode() * 31 * 31 + orderId.hashCode() * 31 + token.hashCode()
    }
}
