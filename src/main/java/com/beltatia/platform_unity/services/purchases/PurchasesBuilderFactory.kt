/*
 * Builds the purchases manager builder that every store initialisation starts from, wiring in the
 * activity, the shared analytics instance, a fresh Unity listener and the device id. The payload
 * builder it attaches reads customPayload from this object at the moment onPayloadRequested runs,
 * so later assignments still reach a manager that is already built.
 */
package com.beltatia.platform_unity.services.purchases

import android.app.Activity
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.PayloadBuilder
import com.beltatia.platform.services.purchases.PurchasesManagerBuilder
import com.beltatia.platform.services.purchases.PurchasesStoreSettings
import com.beltatia.platform_unity.services.analytics.AnalyticsWrapper

object PurchasesBuilderFactory {

    /**
     * Empty until assigned; a new map assigned here is what the next payload request returns.
     */
    var customPayload : Map<String, String> = mapOf()

    fun createBuilder(activity : Activity, debug : Boolean, deviceId : String
    ) : PurchasesManagerBuilder {
        // Debug can only switch logging on; false leaves the Logger's current state untouched.
        if (debug) {
            Logger.setEnabled(true)
        }
        val settings = PurchasesStoreSettings(
            activity,
            AnalyticsWrapper.instance,
            UnityPurchasesListener(),
            deviceId
        )
        return PurchasesManagerBuilder(settings)
            .withPayloadBuilder(object : PayloadBuilder() {
                override fun onPayloadRequested(): Map<String, String> {
                    return customPayload
                }
            })
    }
}
