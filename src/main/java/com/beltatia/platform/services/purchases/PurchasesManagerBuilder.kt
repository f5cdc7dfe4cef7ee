/*
 * Fluent builder that writes into a caller-supplied PurchasesStoreSettings and then wraps the
 * manager made by PurchasesManagerFactory in a PurchasesStoreManager. Products, consumables and
 * the player id provider are stored under string keys through putProperty, while services, store
 * type and payload builder are set as fields. Each with call returns the same builder and
 * overwrites any earlier value, so withGoogle followed by withFlexion leaves FLEXION.
 */
package com.beltatia.platform.services.purchases

import com.eldatec.libs.billing.CustomPlayerIdProvider

class PurchasesManagerBuilder(private val purchasesStoreSettings: PurchasesStoreSettings) {
    fun withProducts(products: List<String>): PurchasesManagerBuilder {
        this.purchasesStoreSettings.putProperty("productsKey", products)
        return this
    }

    fun withConsumables(products: List<String>): PurchasesManagerBuilder {
        this.purchasesStoreSettings.putProperty("consumablesKey", products)
        return this
    }

    fun withEnabledServices(enabledServices: List<String>): PurchasesManagerBuilder {
        this.purchasesStoreSettings.enabledServices = enabledServices
        return this
    }

    fun withGoogle(): PurchasesManagerBuilder {
        this.purchasesStoreSettings.type = PurchasesStoreType.GOOGLE
        return this
    }

    fun withFlexion(): PurchasesManagerBuilder {
        this.purchasesStoreSettings.type = PurchasesStoreType.FLEXION
        return this
    }

    fun withPayloadBuilder(builder: PayloadBuilder): PurchasesManagerBuilder {
        this.purchasesStoreSettings.payloadBuilder = builder
        return this
    }

    fun withCustomPlayerId(provider: CustomPlayerIdProvider): PurchasesManagerBuilder {
        this.purchasesStoreSettings.putProperty("customPlayerIdProvider", provider)
        return this
    }

    /**
     * Settings are read as they stand when build is called, so every with call has to come before
     * it.
     */
    fun build(): PurchasesStoreManager {
        return PurchasesStoreManager(PurchasesManagerFactory.createStoreManager(this.purchasesStoreSettings))
    }


}
