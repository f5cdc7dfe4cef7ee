/*
 * Carries everything the factory needs to build a store. It holds fixed constructor values and a
 * string-keyed property map that callers fill with putProperty and that the typed getters read
 * back. Internal fields choose the store type, enabled services and payload builder; they default
 * to GOOGLE, an empty list and PayloadBuilder.EMPTY.
 */
package com.beltatia.platform.services.purchases

import android.content.Context
import com.beltatia.platform.services.analytics.IAnalyticsManager
import java.util.HashMap

class PurchasesStoreSettings(val context: Context, val analyticsManager: IAnalyticsManager, purchasesListener: PurchasesListener, val deviceId: String) {
    /**
     * Mutable, so the listener can be swapped after construction; it is first set in the init
     * block.
     */
    var purchasesListener : PurchasesListener
    private val properties = HashMap<String, Any>()

    fun putProperty(key: String, value: Any) {
        properties[key] = value
    }

    fun getProperty(key: String): Any? {
        return properties[key]
    }

    /**
     * Returns null when the key is absent; a non-String value under this key throws
     * ClassCastException from the hard cast.
     */
    val publicKey: String?
        get() = properties[PUBLIC_KEY] as String?

    val products: List<String>
        get() = properties[PRODUCTS_KEY] as? List<String> ?: emptyList()

    /**
     * Returns an empty list when the key is missing or holds something that is not a List.
     */
    val consumables: List<String>
        get() = properties[CONSUMABLES_KEY] as? List<String> ?: emptyList()

    /**
     * Internal so only this module can switch the type; left unset, the factory builds a Google
     * store.
     */
    internal var type: PurchasesStoreType = PurchasesStoreType.GOOGLE

    init {
        this.purchasesListener = purchasesListener
    }

    internal var enabledServices: List<String> = emptyList()
    internal var payloadBuilder: PayloadBuilder = PayloadBuilder.EMPTY

    companion object {

        const val PUBLIC_KEY = "publicKey"
        const val PRODUCTS_KEY = "productsKey"
        const val CONSUMABLES_KEY = "consumablesKey"
        const val CUSTOM_PLAYER_ID_PROVIDER = "customPlayerIdProvider"
    }

}
