package com.beltatia.platform.services.analytics

/**
 * Edits the parameters of each event just before it reaches the providers.
 */
fun interface AnalyticsEventModifier {
    /**
     * Edits are made in place on params; there is no return value.
     */
    fun editParameters(eventName: String, params: MutableMap<String, String>)
}
