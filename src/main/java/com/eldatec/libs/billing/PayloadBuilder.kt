package com.eldatec.libs.billing

open class PayloadBuilder {
    /**
     * Shared default instance that supplies no payload.
     */
    companion object {
        @JvmField
        val EMPTY = PayloadBuilder()
    }

    /**
     * @return the key-value mapping of the payload.
     */
    open fun onPayloadRequested(): Map<String, String>? {
        return null
    }
}
