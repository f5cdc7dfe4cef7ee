package com.beltatia.platform.services.analytics

/**
 * Observes the manager: session start and end, and every posted event (unique for once-only ones).
 */
interface AnalyticsListener {
    fun onSessionStarted()

    fun onSessionEnded()

    /**
     * params is a read-only view, so a listener cannot change the event.
     */
    fun onEventPosted(name: String, params: Map<String, String>, unique: Boolean)
}
