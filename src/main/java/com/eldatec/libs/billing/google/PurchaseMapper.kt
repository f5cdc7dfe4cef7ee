/*
 * Converts purchases between the billing library's Purchase, the internal PurchaseCompat and a
 * JSON string form. Both mapToDomain and mapFromString end in createPurchase, which parses the
 * store's original JSON for order, product, timing, state and token fields. Purchases rebuilt from
 * a string have no live Purchase object, so their product id comes only from the JSON and they are
 * never marked auto-renewing. mapToString writes the original JSON, signature and item type, which
 * are the keys mapFromString requires.
 */
package com.eldatec.libs.billing.google

import com.android.billingclient.api.Purchase
import com.eldatec.libs.core.Logger
import org.json.JSONException
import org.json.JSONObject

internal object PurchaseMapper {

    private const val STRINGFIED_ITEM_TYPE = "itemType"
    private const val STRINGFIED_ORIGINAL_JSON = "originalJson"
    private const val STRINGFIED_SIGNATURE = "signature"
    private const val STRINGFIED_CORRENCY_CODE = "currencyCode"

    /**
     * The live purchase is passed through so that createPurchase can use its product list and
     * auto-renew flag.
     */
    fun mapToDomain(purchase: Purchase, currencyCode: String, itemType: String): PurchaseCompat? {
        val signature = purchase.signature
        val originalJson = purchase.originalJson
        return createPurchase(signature, originalJson, currencyCode, itemType, purchase)
    }

    fun mapFromString(stringfiedPurchase: String): PurchaseCompat? {
        // Any failure, including a missing itemType, originalJson or signature key, is logged and
        // yields null, while currencyCode is optional.
        return try {
            val json = JSONObject(stringfiedPurchase)
            val itemType = json.getString(STRINGFIED_ITEM_TYPE)
            val originalJson = json.getString(STRINGFIED_ORIGINAL_JSON)
            val signature = json.getString(STRINGFIED_SIGNATURE)
            val currencyCode = json.optString(STRINGFIED_CORRENCY_CODE)
            createPurchase(signature, originalJson, currencyCode, itemType)
        } catch (e: Exception) {
            Logger.log(
                "TFGStoreKit",
                e.toString()
            )
            null
        }
    }

    /**
     * If building the JSON throws, the error is logged and "{}" is returned.
     */
    fun mapToString(purchase: PurchaseCompat): String {
        var json = "{}"
        try {
            json = JSONObject().apply {
                accumulate(STRINGFIED_ORIGINAL_JSON, purchase.originalJson)
                accumulate(STRINGFIED_SIGNATURE, purchase.signature)
                accumulate(STRINGFIED_ITEM_TYPE, purchase.itemType)
            }.toString()
        } catch (e: JSONException) {
            Logger.log(
                "TFGStoreKit",
                e.toString()
            )
        }
        return json
    }

    /**
     * Returns null only when originalJson is not valid JSON; missing fields take the JSONObject
     * opt defaults instead of failing.
     */
    private fun createPurchase(signature: String, originalJson: String, currencyCode: String, itemType: String, originalPurchase: Purchase? = null): PurchaseCompat? {
        val json = try {
            JSONObject(originalJson)
        } catch (e: JSONException) {
            return null
        }
        val orderId = json.optString("orderId") ?: ""
        val originalTransactionId = getOriginalTransactionId(orderId)
        val packageName = json.optString("packageName")
        // The live purchase's first product wins, and the JSON productId is used only when there
        // is none.
        val productId = (originalPurchase?.products?.firstOrNull() ?: json.optString("productId"))
        val purchaseTime = json.optLong("purchaseTime")
        val purchaseState = json.optInt("purchaseState")
        val developerPayload = json.optString("developerPayload")
        val acknowledged = json.optBoolean("acknowledged")
        // Reads the token key and falls back to purchaseToken when it is absent.
        val token = json.optString("token", json.optString("purchaseToken"))
        val autoRenewing = originalPurchase?.isAutoRenewing ?: false
        return PurchaseCompat(
            signature = signature,
            itemType = itemType,
            currencyCode = currencyCode,
            orderId = orderId,
            originalOrderId = originalTransactionId,
            packageName = packageName,
            productId = productId,
            purchaseTime = purchaseTime,
            purchaseState = purchaseState,
            developerPayload = developerPayload,
            isAcknowledged = acknowledged,
            token = token,
            originalJson = originalJson,
            0L,
            isAutoRenewing = autoRenewing,
            originalPurchase = originalPurchase
        )
    }

    /**
     * Keeps the text before the first "..", so "GPA.1-2..3" gives "GPA.1-2"; an id without ".." is
     * returned whole.
     */
    private fun getOriginalTransactionId(transactionId: String): String {
        return transactionId.split("..")[0]
    }
}
