/*
 * Collects store choice and options into BillingManagerSettings, mostly as string-keyed
 * properties, and then assembles a BillingManager from them. Only one store method (Google, Amazon
 * or Xiaomi) may be chosen, since each one fails once the settings type is no longer NONE. build
 * wires the listeners and the backend together in a fixed order.
 */
package com.eldatec.libs.billing

import com.beltatia.platform.services.analytics.AnalyticsHeaderModifier
import com.eldatec.libs.billing.google.verifier.ReceiptVerifierServer
import com.eldatec.libs.billing.utils.BroadcastBillingListener

/**
 * Builder that offers an easy interface to start Billing which requires to know
 * what is going to be the separate between creation and init.
 */
class BillingManagerBuilder(private val billingManagerSettings: BillingManagerSettings) {
    /**
     * Kept here rather than in the settings because it is applied to the finished manager, and
     * only for Google.
     */
    private var payloadBuilder: PayloadBuilder? = null
    /**
     * Left null, BillingManager reads the stored paying-user flag instead of overwriting it.
     */
    private var payingUser: Boolean? = null

    fun withProducts(products: List<String>): BillingManagerBuilder {
        billingManagerSettings.putProperty("productsKey", products)
        return this
    }

    fun withGoogle(publicKey: String, validatorSkuWhiteList: List<String>): BillingManagerBuilder {
        checkManagerAlreadySelected()
        billingManagerSettings.type = BillingManagerType.GOOGLE
        billingManagerSettings.putProperty("publicKey", publicKey)
        billingManagerSettings.putProperty("skuWhiteList", validatorSkuWhiteList)
        // A verifier already placed in the settings is kept; the server verifier is only a
        // default.
        if (billingManagerSettings.getProperty("receiptVerifier") == null) {
            billingManagerSettings.putProperty("receiptVerifier", ReceiptVerifierServer())
        }
        return this
    }

    fun withAmazon(): BillingManagerBuilder {
        checkManagerAlreadySelected()
        billingManagerSettings.type = BillingManagerType.AMAZON
        return this
    }

    fun withDebug(debug: Boolean): BillingManagerBuilder {
        billingManagerSettings.isDebug = debug
        return this
    }

    fun withPayloadBuilder(payloadBuilder: PayloadBuilder?): BillingManagerBuilder {
        this.payloadBuilder = payloadBuilder
        return this
    }

    fun withCustomPlayerId(provider: CustomPlayerIdProvider): BillingManagerBuilder {
        billingManagerSettings.putProperty("customPlayerIdProvider", provider)
        return this
    }

    fun withXiaomi(appId: String, appKey: String, xiaomiConsumables: List<ProductInfo>?, xiaomiNonConsumables: List<ProductInfo>?): BillingManagerBuilder {
        checkManagerAlreadySelected()
        billingManagerSettings.type = BillingManagerType.XIAOMI
        billingManagerSettings.putProperty("appId", appId)
        // The Xiaomi app key shares the "publicKey" property with the Google key; only one store
        // can be selected, so the two never coexist.
        billingManagerSettings.putProperty("publicKey", appKey)
        // Null product lists are stored as empty lists, so the property is never null.
        billingManagerSettings.putProperty("xiaomiConsumables", xiaomiConsumables ?: emptyList<ProductInfo>())
        billingManagerSettings.putProperty("xiaomiNonConsumables", xiaomiNonConsumables ?: emptyList<ProductInfo>())
        return this
    }

    fun build(): BillingManager {
        val listenersWrapper = ListenersWrapper()
        // The caller's listener joins the wrapper first. The settings listener is then swapped for
        // the broadcast listener, so the backend created from these settings reports through the
        // broadcaster.
        listenersWrapper.add(billingManagerSettings.billingListener)
        val broadcastListener = BroadcastBillingListener(billingManagerSettings.context, listenersWrapper)
        billingManagerSettings.billingListener = broadcastListener
        val billing = BillingManagerFactory.createBillingManager(billingManagerSettings)
                ?: throw IllegalStateException("Billing required. Please provide a correct BillingManagerType.")
        val bm = BillingManager(billingManagerSettings.sharedPrefs,
                billing,
                payingUser,
                listenersWrapper,
                billingManagerSettings.type)
        // Skipping non-Google types avoids the UnsupportedOperationException that
        // setPayloadBuilder throws for other backends.
        if (payloadBuilder != null && BillingManagerType.GOOGLE == billingManagerSettings.type) {
            bm.setPayloadBuilder(payloadBuilder)
        }
        billingManagerSettings.analyticsManager.addHeaderModifier(object : AnalyticsHeaderModifier {
            override fun editHeader(header: MutableMap<String, String>) {
                // Read each time a header is edited, so the value follows later setPayingUser
                // calls.
                header["is_paying_user"] = bm.isPayingUser.toString()
            }
        })
        // This can only happen after the manager exists, which is why the broadcast listener is
        // linked last.
        broadcastListener.setBillingManager(bm)
        return bm
    }

    private fun checkManagerAlreadySelected() {
        if (billingManagerSettings.type !== BillingManagerType.NONE) {
            throw IllegalStateException("Cannot use None billing provider")
        }
    }
}
