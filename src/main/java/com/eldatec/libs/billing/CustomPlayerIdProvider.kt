package com.eldatec.libs.billing

/**
 * Provides a custom game player id when one is required.
 */
open class CustomPlayerIdProvider {
    /**
     * Shared default instance whose player id is always null.
     */
    companion object {
        @JvmField
        val EMPTY: CustomPlayerIdProvider = CustomPlayerIdProvider()
    }

    /**
     * @return the player id to use.
     */
    open fun onCustomPlayerIdRequested(): String? {
        return null
    }
}
