package com.beltatia.platform.services.analytics

interface IAnalyticsManager {
    /**
     * Returns whether this instance runs in debug mode or not.
     */
    val isDebug: Boolean

    /**
     * Sends an event without any params.
     */
    fun sendEvent(name: String)

    fun sendEvent(name: String, params: Map<String, String>)

    /**
     * Triggers an immediate upload of all pending events.
     */
    fun triggerAllEventsUpload()

    /**
     * @return true if the event will be sent eventually.
     * <br></br>false if the event has already been sent
     */
    fun sendEventOnce(name: String, params: Map<String, String>): Boolean

    /**
     * Tracks a screen with the given name.
     */
    fun trackScreen(screenName: String)

    /**
     * Adds a modifier applied when building the header.
     */
    fun addHeaderModifier(modifier: AnalyticsHeaderModifier)

    /**
     * A null key is rejected. Depending on debug mode it is logged or rethrown.
     */
    fun addHeaderModifier(key: String?, value: String)

    /**
     * Listeners are notified in registration order. Adding the same listener twice has no effect.
     */
    fun addListener(listener: AnalyticsListener)

    fun removeListener(listener: AnalyticsListener)
}
