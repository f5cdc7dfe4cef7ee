/*
 * Sends notification analytics through the AnalyticsManager and saves the shared NotificationState
 * after each change. processPendingEvents flushes queued events and then empties the queue.
 * publishToggleStatus reports a permission event only when the enabled flag differs from the last
 * recorded one. Both methods are synchronized on the sender instance, so their state changes never
 * interleave on one sender.
 */
package com.eldatec.libs.notifications

import android.content.Context

import com.beltatia.platform.services.analytics.AnalyticsInfoRetriever
import com.beltatia.platform.services.analytics.AnalyticsManager
import com.eldatec.libs.core.Logger

class NotificationEventSender(
        private val analyticsManager: AnalyticsManager,
        private val context: Context) {

    @Synchronized
    fun processPendingEvents(state: NotificationState) {
        if (state.pendingEvents.isEmpty()) {
            return
        }
        Logger.log(this, "Flushing pending notification events")

        state.pendingEvents.forEach {
            val eventParams = it.params
            // Cataloged parameters are merged over the event's own params, so on a shared key the
            // cataloged value wins.
            it.analyticsEvent?.let { analyticsEvent -> eventParams.putAll(analyticsEvent.parameters) }
            eventParams.put("LastSessionTime", AnalyticsInfoRetriever.getLegacyLastAccessDate(context))
            analyticsManager.sendEvent(it.name, eventParams as Map<String, String>)
        }

        // Clearing comes only after every event has been sent, and saving then records the emptied
        // queue.
        state.clearPendingEvents()
        NotificationStatePersistence.save(context, state)
    }

    @Synchronized
    fun publishToggleStatus(state: NotificationState) {
        val isEnabled = NotificationUtils.areNotificationsEnabled(context)
        if (state.lastToggleStatus != isEnabled) {
            val event = NotificationEvent.forPermissionStatusEvent(isEnabled)
            analyticsManager.sendEvent(event.name, event.analyticsEvent.parameters)
        }
        // The flag is stored and saved on every call, so a repeated call with an unchanged setting
        // sends nothing.
        state.lastToggleStatus = isEnabled
        NotificationStatePersistence.save(context, state)
    }

    fun sendTokenEvent(isSuccessful: Boolean) {
        if (isSuccessful) {
            analyticsManager.sendEvent("NotificationTokenSent")
        } else {
            analyticsManager.sendEvent("NotificationTokenFailed")
        }
    }
}
