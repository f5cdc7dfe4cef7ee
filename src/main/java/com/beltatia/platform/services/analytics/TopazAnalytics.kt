/*
 * Adapts the process-wide TopazClient, reached only through static calls, to the AnalyticsProvider
 * interface. startSession initializes the client with this object's constructor settings the first
 * time and afterwards only reopens it. endSession closes it, and event, identifier and screen
 * calls pass straight through. Session headers are built on demand by AnalyticsManager's shared
 * instance.
 */
package com.beltatia.platform.services.analytics

import android.content.Context
import com.beltatia.platform.services.analytics.topaz.SupportedPlatforms
import com.beltatia.platform.services.analytics.topaz.TopazClient
import com.beltatia.platform.services.analytics.topaz.TopazIdentification

class TopazAnalytics(
    private val singleActivity: Boolean,
    internal val platform: SupportedPlatforms,
    private val runningOnDebugMode: Boolean,
    private val topazAppId: String,
    private val isReinstall: Boolean,
    private val sessionCloseListener: OnSessionCloseListener,
    private val topazIdentification: TopazIdentification
) : AnalyticsProvider {
    
    override fun startSession(context: Context) {
        // Once the client is initialized, later starts skip init, so the settings of any other
        // TopazAnalytics instance are ignored from then on.
        if (TopazClient.isInitialized()) {
            TopazClient.open()
        } else {
            TopazClient.init(
                context,
                singleActivity,
                platform,
                runningOnDebugMode,
                topazAppId,
                isReinstall,
                sessionCloseListener,
                topazIdentification
            )
            // The header creator is registered only here, right after init, and the lambda builds
            // a fresh header on each call.
            TopazClient.setSessionHeaderCreator { AnalyticsManager.getInstance().createHeader() }
        }
    }

    override fun endSession(context: Context) {
        // The context parameter is not used, and closing acts on the shared client.
        TopazClient.close()
    }

    override fun sendEvent(eventName: String) {
        TopazClient.tagEvent(eventName)
    }

    override fun sendEvent(eventName: String, params: Map<String, String>) {
        TopazClient.tagEvent(eventName, params)
    }

    override fun sendEvent(
        eventName: String,
        params: Map<String, String>,
        dimensions: List<String>
    ) {
        TopazClient.tagEvent(eventName, params, dimensions)
    }

    override fun sendEvent(
        eventName: String,
        params: Map<String, String>,
        dimensions: List<String>,
        value: Long
    ) {
        TopazClient.tagEvent(eventName, params, dimensions, value)
    }

    override fun setValueForIdentifier(key: String, value: String) {
        TopazClient.setValueForIdentifier(key, value)

    }

    override fun trackScreen(screenName: String) {
        TopazClient.tagScreen(screenName)
    }


    /**
     * This is not an AnalyticsProvider override, so callers need the concrete TopazAnalytics type
     * to reach it.
     */
    fun triggerAllEventsUpload() {
        TopazClient.triggerAllEventsUpload()
    }
}
