package com.eldatec.libs.billing.google.verifier

import com.google.gson.annotations.SerializedName

/**
 * Request body sent to the receipt verifier server for one purchase; null fields are left out of
 * the JSON.
 */
data class ReceiptVerifierBody(
    @SerializedName("developer_payload") val developerPayload: String,
    @SerializedName("item_type") val itemType: String,
    @SerializedName("order_id") val orderId: String,
    @SerializedName("original_json") val originalJson: String,
    @SerializedName("package_name") val packageName: String,
    val signature: String,
    val sku: String,
    val token: String,
    @SerializedName("currency_code") val currencyCode: String,
    val idfm: String,
    @SerializedName("conversion_type") val conversionType: String,
    @SerializedName("ad_id") val adId: String?,
    val device: String,
    val payload: Map<String, String>?,
    @SerializedName("verified_player_id") val verifiedPlayerId: String?
)
