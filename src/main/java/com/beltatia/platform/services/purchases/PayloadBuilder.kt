/*
 * Base hook for extra purchase payload, and the default, shared as EMPTY, returns null.
 */
package com.beltatia.platform.services.purchases

open class PayloadBuilder {
    open fun onPayloadRequested(): Map<String, String>? {
        return null
    }

    companion object {
        val EMPTY = PayloadBuilder()
    }

}
