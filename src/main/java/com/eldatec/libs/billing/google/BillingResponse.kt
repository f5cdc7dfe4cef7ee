/*
 * Mirrors the integer response codes of the Play Billing client as enum entries, each carrying its
 * numeric code and a readable label; getByCode turns a raw code from a billing callback into an
 * entry and falls back to UNKOWN for any code not listed.
 */
package com.eldatec.libs.billing.google

enum class BillingResponse(val code: Int, val label: String) {
    SERVICE_TIMEOUT(-3, "BillingClient.BillingResponseCode.SERVICE_TIMEOUT"),
    FEATURE_NOT_SUPPORTED(-2, "BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED"),
    SERVICE_DISCONNECTED(-1, "BillingClient.BillingResponseCode.SERVICE_DISCONNECTED"),
    OK(0, "BillingClient.BillingResponseCode.OK"),
    USER_CANCELED(1, "BillingClient.BillingResponseCode.USER_CANCELED"),
    SERVICE_UNAVAILABLE(2, "BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE"),
    BILLING_UNAVAILABLE(3, "BillingClient.BillingResponseCode.BILLING_UNAVAILABLE"),
    ITEM_UNAVAILABLE(4, "BillingClient.BillingResponseCode.ITEM_UNAVAILABLE"),
    DEVELOPER_ERROR(5, "BillingClient.BillingResponseCode.DEVELOPER_ERROR"),
    ERROR(6, "BillingClient.BillingResponseCode.ERROR"),
    ITEM_ALREADY_OWNED(7, "BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED"),
    ITEM_NOT_OWNED(8, "BillingClient.BillingResponseCode.ITEM_NOT_OWNED"),
    // Unknown value. To handle unexpected codes
    UNKOWN(Int.MAX_VALUE, "BillingClient.BillingResponseCode.UNKOWN");

    companion object {
        /**
         * Scans every entry for a matching code, so an unlisted code such as 12 yields UNKOWN
         * rather than null or an exception.
         */
        fun getByCode(code: Int) = BillingResponse.values().find {
            it.code == code
        } ?: UNKOWN
    }
}
