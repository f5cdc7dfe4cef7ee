package com.beltatia.platform.services.purchases

/**
 * Values representing the supported store types.
 */
enum class PurchasesStoreType {

    /**
     * Indicates to use the Google store.
     */
    GOOGLE,

    /**
     * Indicates to use the Flexion store.
     */
    FLEXION
}
