/*
 * Holds the inputs the factory needs: the constructor arguments, a debug flag, the module-internal
 * type, and an untyped property map read through the companion keys. Values must be added with
 * putProperty before BillingManagerFactory.createBillingManager reads them. Construction opens the
 * PREFS_NAME preferences file at once and builds BillingAnalytics from it.
 */
package com.eldatec.libs.billing

import android.content.Context
import android.content.SharedPreferences
import com.beltatia.platform.services.analytics.AnalyticsManager

class BillingManagerSettings (
        val context: Context,
        val analyticsManager: AnalyticsManager,
        var billingListener: BillingListener
) {

    /**
     * Putting a key twice keeps only the last value, and values are non-null, so a null lookup
     * always means the key was never set.
     */
    private val properties = HashMap<String, Any>()

    var isDebug = false
    internal var type = BillingManagerType.NONE
    internal val sharedPrefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    internal var billingAnalytics: BillingAnalytics = BillingAnalytics(analyticsManager, sharedPrefs)

    companion object {
        const val PREFS_NAME = "bm"

        const val PUBLIC_KEY: String = "publicKey"
        const val PRODUCTS_KEY: String = "productsKey"
        const val RECEIPT_VERIFIER: String = "receiptVerifier"
        const val SKU_VALIDATOR_WHITE_LIST: String = "skuWhiteList"
        const val CUSTOM_PLAYER_ID_PROVIDER: String = "customPlayerIdProvider"

        const val XIAOMI_CONSUMABLES: String = "xiaomiConsumables"
        const val XIAOMI_NON_CONSUMABLES: String = "xiaomiNonConsumables"
        const val APP_ID: String = "appId"
    }

    fun putProperty(key: String, value: Any) {
        properties[key] = value
    }

    /**
     * @param key,          string for retrieving the property
     * @return              property, or null if not set
     */
    fun getProperty(key: String): Any? {
        return properties[key]
    }

    /**
     * @return the public key
     */
    fun getPublicKey(): String? {
        // A value of another type stored under PUBLIC_KEY makes this cast throw.
        return getProperty(PUBLIC_KEY) as String?
    }

    /**
     * @return the list of product ids
     */
    fun getProducts(): List<String> {
        // A missing key gives an empty list, and a non-List value throws; element types are not
        // checked.
        return getProperty(PRODUCTS_KEY) as List<String>? ?: emptyList()
    }

}
