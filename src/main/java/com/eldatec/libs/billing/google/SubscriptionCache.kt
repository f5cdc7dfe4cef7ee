/*
 * Stores per-product subscription data as JSON strings in SharedPreferences: one object maps
 * product IDs to expiration times, another maps them to the epoch-millisecond time of the last
 * verification. Each update reads the stored JSON, changes one key and writes the whole string
 * back with apply(). resetSubscriptionCacheIfNecessary empties the verification timestamps
 * whenever the hash of the supplied payload differs from the stored one.
 */
package com.eldatec.libs.billing.google

import android.content.SharedPreferences
import com.eldatec.libs.billing.PayloadBuilder
import com.eldatec.libs.core.Logger
import org.json.JSONException
import org.json.JSONObject

internal class SubscriptionCache constructor(
    private val sharedPreferences: SharedPreferences,
    private val debug: Boolean) {

    fun cacheSubscriptionExpirationTime(productId: String, expirationTime: Long) {
        // Zero or negative times are never stored, so the getter keeps returning 0 for that
        // product.
        if (expirationTime <= 0) {
            return
        }
        try {
            //Save in sharedPreferences
            val savedSet = this.sharedPreferences.getString(SHARED_PREFS_KEY_SUBS_EXPIRATION_TIMES, "{}") ?: "{}"
            val json = JSONObject(savedSet)
            json.put(productId, expirationTime)
            this.sharedPreferences.edit().putString(SHARED_PREFS_KEY_SUBS_EXPIRATION_TIMES, json.toString()).apply()
        } catch (e: Exception) {
            // In debug mode a failure here crashes instead of being logged.
            if (this.debug) {
                throw RuntimeException(e)
            }

            Logger.warn(this, e)
        }
    }

    //Will return 0 if the subscription was never marked with an expiration time
    fun getCachedSubscriptionExpirationTime(productId: String?): Long {
        var expirationTime: Long = 0

        try {
            //Read from sharedPreferences
            val savedSet = this.sharedPreferences.getString(SHARED_PREFS_KEY_SUBS_EXPIRATION_TIMES, "{}") ?: "{}"
            val json = JSONObject(savedSet)
            // A product with no stored entry yields 0.
            expirationTime = json.optLong(productId, 0)

        } catch (e: Exception) {
            Logger.warn(this, e)
        }

        return expirationTime
    }

    fun resetSubscriptionExpirations() {
        this.sharedPreferences.edit().putString(SHARED_PREFS_KEY_SUBS_EXPIRATION_TIMES, "{}").apply()
    }

    fun updateLastSubscriptionVerificationTimestamp(productId: String) {
        try {
            // The getter parses a fresh object, and a stored string that is not valid JSON throws
            // here and is only logged.
            val cache = this.subscriptionCache
            cache.put(productId, System.currentTimeMillis())
            this.sharedPreferences.edit().putString(SHARED_PREFS_KEY_SUBS_LAST_VERIFICATION_TIMESTAMP, cache.toString()).apply()
        } catch (e: Exception) {
            Logger.warn(this, e)
        }
    }

    /**
     * Each access parses the stored string again, so changes to the returned object are not saved
     * unless written back as above.
     */
    val subscriptionCache: JSONObject
        @Throws(JSONException::class)
        get() {
            val cacheJsonString = this.sharedPreferences.getString(SHARED_PREFS_KEY_SUBS_LAST_VERIFICATION_TIMESTAMP, "{}")
            return JSONObject(cacheJsonString)
        }

    fun resetSubscriptionCacheIfNecessary(payloadBuilder: PayloadBuilder?) : Boolean {
        if (payloadBuilder != null) {
            val payloadMap = payloadBuilder.onPayloadRequested()
            if (payloadMap != null) {
                // Only this hash is kept, so a payload with the same string form counts as
                // unchanged. The first call with no stored hash resets and returns true, and a
                // repeat call with the same payload returns false.
                val hashCode = payloadMap.toString().hashCode()
                if (!this.sharedPreferences.contains(SHARED_PREFS_KEY_SUBS_PAYLOAD) ||
                        this.sharedPreferences.getInt(SHARED_PREFS_KEY_SUBS_PAYLOAD, 0) != hashCode) {
                    //Payload has changed. Reset Subscription Cache
                    this.sharedPreferences.edit().putString(SHARED_PREFS_KEY_SUBS_LAST_VERIFICATION_TIMESTAMP, "{}").apply()
                    //Save hashcode
                    this.sharedPreferences.edit().putInt(SHARED_PREFS_KEY_SUBS_PAYLOAD, hashCode).apply()
                    return true
                }
            }
        }
        // A null builder or null payload leaves the cache as it is.
        return false

    }

    companion object {

        private const val SHARED_PREFS_KEY_SUBS_EXPIRATION_TIMES = "gbset"
        private const val SHARED_PREFS_KEY_SUBS_LAST_VERIFICATION_TIMESTAMP = "gbslvt"
        private const val SHARED_PREFS_KEY_SUBS_PAYLOAD = "gbsp"
    }

}
