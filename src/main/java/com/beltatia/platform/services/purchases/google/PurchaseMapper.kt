/*
 * Converts between Play billing Purchase objects, a stored JSON string and GooglePurchase.
 * mapToDomain and mapFromString both go through createPurchase, which reads the fields from Play's
 * originalJson text. mapToString stores only originalJson, signature and itemType. mapFromString
 * reads those keys plus an optional currencyCode. Failures are logged and returned as null, or as
 * "{}" when writing.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.Purchase
import com.eldatec.libs.core.Logger
import org.json.JSONException
import org.json.JSONObject

internal object PurchaseMapper {

    /**
     * Keys of the stored wrapper object, not fields of Play's originalJson.
     */
    private const val STRINGFIED_ORIGINAL_JSON = "originalJson"
    private const val STRINGFIED_SIGNATURE = "signature"
    private const val STRINGFIED_ITEM_TYPE = "itemType"
    private const val STRINGFIED_CORRENCY_CODE = "currencyCode"


    /**
     * Passes the Purchase itself, so productId is taken from its products list rather than from
     * the JSON.
     */
    fun mapToDomain(
        purchase: Purchase,
        currencyCode: String,
        itemType: String,
        gameProductId: String? = null
    ): GooglePurchase? {
        return createPurchase(purchase.signature, purchase.originalJson, currencyCode, itemType, gameProductId, purchase)
    }

    /**
     * getString throws when a required key is missing, so a string without itemType, originalJson
     * or signature gives null. gameProductId is not stored and comes back null.
     */
    fun mapFromString(stringfiedPurchase: String): GooglePurchase? {
        return try {
            val json = JSONObject(stringfiedPurchase)
            val itemType = json.getString(STRINGFIED_ITEM_TYPE)
            val originalJson = json.getString(STRINGFIED_ORIGINAL_JSON)
            val signature = json.getString(STRINGFIED_SIGNATURE)
            val currencyCode = json.optString(STRINGFIED_CORRENCY_CODE)
            createPurchase(signature, originalJson, currencyCode, itemType)
        } catch (e: Exception) {
            Logger.log("WLSStoreKit", e.toString())
            null
        }
    }

    /**
     * On an empty object, accumulate acts like put. The "{}" fallback has no itemType, so
     * mapFromString would return null for it.
     */
    fun mapToString(purchase: GooglePurchase): String {
        return try {
            val json = JSONObject()
            json.accumulate(STRINGFIED_ORIGINAL_JSON, purchase.originalJson)
            json.accumulate(STRINGFIED_SIGNATURE, purchase.signature)
            json.accumulate(STRINGFIED_ITEM_TYPE, purchase.itemType)
            json.toString()
        } catch (e: JSONException) {
            Logger.log("WLSStoreKit", e.toString())
            "{}"
        }
    }

    private fun createPurchase(signature: String,
                               originalJson: String,
                               currencyCode: String,
                               itemType: String,
                               gameProductId: String? = null,
                               originalPurchase: Purchase? = null): GooglePurchase? {
        // Malformed originalJson ends the mapping with null instead of a partly filled purchase.
        val json = try {
            JSONObject(originalJson)
        } catch (e: JSONException) {
            return null
        }
        val orderId = json.optString("orderId") ?: ""
        val packageName = json.optString("packageName")
        // Only the string path, with no Purchase, falls back to the JSON productId.
        val productId = originalPurchase?.products?.firstOrNull() ?: json.optString("productId")
        val purchaseTime = json.optLong("purchaseTime")
        val purchaseState = json.optInt("purchaseState")
        val developerPayload = json.optString("developerPayload")
        val acknowledged = json.optBoolean("acknowledged")
        // Prefers "token", then "purchaseToken", then optString's default when neither key is
        // present.
        val token = json.optString("token", json.optString("purchaseToken"))
        return GooglePurchase(
            signature,
            itemType,
            currencyCode,
            orderId,
            packageName,
            productId,
            purchaseTime,
            purchaseState,
            developerPayload,
            acknowledged,
            token,
            originalJson,
            0,
            gameProductId = gameProductId
        )
    }

    /**
     * An id without ".." comes back unchanged, since split then returns the whole string as its
     * only element.
     */
    private fun getOriginalTransactionId(id: String): String {
        // Returns only the main part of the id:
        // GPA.3304-6432-6998-98630..0 -> GPA.3304-6432-6998-98630
        return id.split("..")[0]
    }

}
