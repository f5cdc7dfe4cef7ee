package com.beltatia.platform.services.analytics

import android.content.Context

/**
 * A destination for sessions, events and screens; AnalyticsManager calls each one in turn.
 */
interface AnalyticsProvider {
    fun startSession(context: Context)

    fun endSession(context: Context)

    fun sendEvent(eventName: String)

    fun sendEvent(eventName: String, params: Map<String, String>)

    fun sendEvent(eventName: String, params: Map<String, String>, dimensions: List<String>)

    /**
     * Each overload adds to the one before it: parameters, then dimensions, then a numeric value.
     */
    fun sendEvent(eventName: String, params: Map<String, String>, dimensions: List<String>, value: Long)

    fun setValueForIdentifier(key: String, value: String)

    fun trackScreen(screenName: String)
}
