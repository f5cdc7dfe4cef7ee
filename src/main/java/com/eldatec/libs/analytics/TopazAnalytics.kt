/*
 * Bridges the platform's AnalyticsProvider interface to the static TopazClient, passing session,
 * event, identifier and screen calls straight through. The first startSession initializes the
 * client with the constructor's settings and installs a session header creator, while later calls
 * only reopen the session. endSession closes it, and triggerAllEventsUpload flushes queued events
 * on demand.
 */
package com.eldatec.libs.analytics

import android.content.Context
import com.beltatia.platform.services.analytics.AnalyticsManager
import com.beltatia.platform.services.analytics.AnalyticsProvider
import com.beltatia.platform.services.analytics.OnSessionCloseListener
import com.beltatia.platform.services.analytics.topaz.SupportedPlatforms
import com.beltatia.platform.services.analytics.topaz.TopazClient
import com.beltatia.platform.services.analytics.topaz.TopazIdentification

internal class TopazAnalytics(
  private val singleActivity: Boolean,
  internal val platform: SupportedPlatforms,
  private val runningOnDebugMode: Boolean,
  private val topazAppId: String,
  private val topazEventCountThreshold: Int?,
  private val topazUploadInterval: Long?
) : AnalyticsProvider {

  override fun startSession(context: Context) {
    // TopazClient keeps global state, so init runs once and every later session start just reopens
    // it.
    if (TopazClient.isInitialized()) {
      TopazClient.open()
    } else {
      TopazClient.init(
        context,
        singleActivity,
        platform,
        runningOnDebugMode,
        topazAppId,
        false,
        OnSessionCloseListener.createDefaultSessionCloseListener(),
        TopazIdentification("", "", "")
      )
      // Set only on the init path; the lambda asks the AnalyticsManager singleton for a header
      // each time one is built.
      TopazClient.setSessionHeaderCreator { AnalyticsManager.getInstance().createHeader() }
    }
  }

  override fun endSession(context: Context) {
    TopazClient.close()
  }

  override fun sendEvent(eventName: String) {
    TopazClient.tagEvent(eventName)
  }

  override fun sendEvent(eventName: String, params: Map<String, String>) {
    TopazClient.tagEvent(eventName, params)
  }

  override fun sendEvent(eventName: String, params: Map<String, String>, dimensions: List<String>) {
    TopazClient.tagEvent(eventName, params, dimensions)
  }

  override fun sendEvent(eventName: String, params: Map<String, String>, dimensions: List<String>, value: Long) {
    TopazClient.tagEvent(eventName, params, dimensions, value)
  }

  override fun setValueForIdentifier(key: String, value: String) {
    TopazClient.setValueForIdentifier(key, value)
  }

  override fun trackScreen(screenName: String) {
    TopazClient.tagScreen(screenName)
  }

  /**
   * This is not an override, so callers need a TopazAnalytics reference rather than an
   * AnalyticsProvider.
   */
  fun triggerAllEventsUpload() {
    TopazClient.triggerAllEventsUpload()
  }
}
