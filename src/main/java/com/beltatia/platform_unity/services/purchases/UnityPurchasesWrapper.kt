/*
 * Static entry points for Unity to drive the one shared PurchasesStoreManager held in instance.
 * One of the init methods must run first. Until then, every call goes through instance?. and does
 * nothing, and getProductsList and getStoreUrl return empty strings. A second init, for either
 * store, updates the existing manager instead of building a new one.
 */
package com.beltatia.platform_unity.services.purchases

import android.app.Activity
import com.solsalor.fdk.slho
import com.eldatec.libs.core.Logger
import com.eldatec.libs.billing.CustomPlayerIdProvider
import com.beltatia.platform.services.purchases.PurchasesStoreManager

object UnityPurchasesWrapper {
    /**
     * Null until the first successful init; after that it is never reset to null here.
     */
    internal var instance : PurchasesStoreManager? = null

    @JvmStatic
    fun initWithGoogle(activity: Activity,
                       products: Array<String>,
                       consumables: Array<String>,
                       enabledServices : Array<String>,
                       customPayload: Map<String, String>,
                       debug: Boolean,
                       deviceId: String
    ) {
        val productsList = listOf(*products)
        val consumableList = listOf(*consumables)
        val serviceList = listOf(*enabledServices)

        // The payload is set before the already-initialised check, so a repeated Google init still
        // replaces the payload. Flexion init never touches it.
        setCustomPayload(customPayload)

        // On re-init only the three lists are passed on; the activity, debug flag and device id of
        // the second call are ignored.
        if(instance!=null) {
            Logger.warn(UnityPurchasesWrapper::class.java, "Already initialized, instance will be updated")
            instance?.updateInstance(productsList, consumableList, serviceList)
            return
        }

        Logger.log(activity, "Initializing Google Billing")

        // build() is the last step; consumables and enabled services are configured only for
        // Google.
        instance =
            PurchasesBuilderFactory.createBuilder(activity, debug, deviceId)
                .withGoogle()
                .withProducts(productsList)
                .withConsumables(consumableList)
                .withEnabledServices(serviceList)
                .build()
    }

    @JvmStatic
    fun initWithFlexion(activity: Activity,
                       products: Array<String>,
                       debug: Boolean,
                       deviceId: String

    ) {
        Logger.log(activity, "Initializing Flexion Billing")
        val productsList = listOf(*products)

        if(instance!=null) {
            Logger.warn(UnityPurchasesWrapper::class.java, "Already initialized, instance will be updated")
            // Flexion has no consumables or services, so empty lists are passed for both.
            instance?.updateInstance(productsList, emptyList(), emptyList())
            return
        }

        instance =
            PurchasesBuilderFactory.createBuilder(activity, debug, deviceId)
                .withFlexion()
                .withProducts(productsList)
                .build()
    }

    @JvmStatic
    fun setCustomPayload(customPayload: Map<String, String>) {
        PurchasesBuilderFactory.customPayload = customPayload
    }

    @JvmStatic
    fun setCustomPlayerId(customPlayerId: String?) {
        // Each call installs a new provider that returns the captured value, replacing the
        // previous provider. A call made before init is dropped, not stored for later.
        instance?.setCustomPlayerIdProvider(object : CustomPlayerIdProvider() {
            override fun onCustomPlayerIdRequested(): String? {
                return customPlayerId
            }
        })
    }

    @JvmStatic
    fun buyProduct(activity : Activity, sku: String, gameLocation : String) {
        instance?.requestPurchase(sku, activity, gameLocation)
    }

    @JvmStatic
    fun buySubscription(activity : Activity, sku : String, gameLocation : String, idToReplace: String?) {
        instance?.requestSubscription(sku, activity, gameLocation, idToReplace)
    }

    @JvmStatic
    fun getProductsList() : String {
        val response = StringBuilder()
        // Joins each product's toBuilderString with "|" and no trailing separator. Two products A
        // and B give "A|B". No instance, a null list or an empty list all give "".
        instance?.getProductsList()?.iterator()?.let {
            while (it.hasNext()) {
                response.append(it.next().toBuilderString())
                if (it.hasNext()) {
                    response.append("|")
                }
            }
        }
        return response.toString()
    }

    @JvmStatic
    fun requestProducts() {
        instance?.requestProducts()
    }

    @JvmStatic
    fun restorePurchases() {
        instance?.restorePurchases()
    }

    @JvmStatic
    fun finishTransaction(sku: String, isRestore: Boolean) {
        instance?.finishTransaction(sku, isRestore)
    }

    @Throws(slho::class)
    @JvmStatic
    fun getStoreUrl() : String {
        // Returns "" when no manager exists or the manager returns null.
        return instance?.getStoreUrl() ?: ""
    }
}
