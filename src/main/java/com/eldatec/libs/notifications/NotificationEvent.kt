/*
 * Builds the analytics records for notification display, open and dismiss and for permission
 * changes. Each NotificationEvent pairs a name with a typed cataloged event and an
 * insertion-ordered map of string params. The three notification factories share one recipe. They
 * build the cataloged event with null text fields replaced by empty strings, the source chosen
 * from isRemote and the current time. They then copy the notification's analytics data into params
 * and add the fixed keys last. The permission factory adds no params.
 */
package com.eldatec.libs.notifications

import com.eldatec.libs.notifications.events.AnalyticsEvent
import com.eldatec.libs.notifications.events.NotificationAccepted
import com.eldatec.libs.notifications.events.NotificationDismissed
import com.eldatec.libs.notifications.events.NotificationPermissionStatus
import com.eldatec.libs.notifications.events.NotificationReceived
import com.eldatec.libs.notifications.events.NotificationSource
import com.eldatec.libs.notifications.events.PermissionStatus

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal class NotificationEvent(val name: String, val analyticsEvent: AnalyticsEvent) {
    /**
     * LinkedHashMap keeps insertion order, so copied analytics data come before Id, Message, When
     * and Remote.
     */
    val params: MutableMap<String, String?> = LinkedHashMap()

    override fun toString(): String {
        return "NotificationEvent[name='" + name + ", params=" + params + "]"
    }

    companion object {

        fun forDisplayEvent(info: NotificationInfo): NotificationEvent {
            val event = NotificationEvent(
                    "catalog.libs.notifications.NotificationReceived",
                    getCatalogedDisplayEvent(info))
            // Analytics data are copied before addEventParams, so an Id, Message, When or Remote
            // key in them is overwritten by the notification's own value.
            addAnalyticsDataToEvent(event, info)
            addEventParams(event, info)
            return event
        }

        private fun getCatalogedDisplayEvent(info: NotificationInfo) = NotificationReceived(
                info.code ?: "",
                info.title ?: "",
                info.text ?: "",
                getNotificationSource(info.isRemote), Date(), info.campaignId ?: ""
        )

        fun forOpenEvent(info: NotificationInfo): NotificationEvent {
            val event = NotificationEvent(
                    "catalog.libs.notifications.NotificationAccepted",
                    getCatalogedOpenEvent(info))
            addAnalyticsDataToEvent(event, info)
            addEventParams(event, info)
            return event
        }

        private fun getCatalogedOpenEvent(info: NotificationInfo) = NotificationAccepted(
                info.code ?: "",
                info.title ?: "",
                info.text ?: "",
                getNotificationSource(info.isRemote), Date(), info.campaignId ?: ""
        )

        fun forDismissEvent(info: NotificationInfo): NotificationEvent {
            val event = NotificationEvent(
                    "catalog.libs.notifications.NotificationDismissed",
                    getCatalogedDismissEvent(info))
            addAnalyticsDataToEvent(event, info)
            addEventParams(event, info)
            return event
        }

        private fun getCatalogedDismissEvent(info: NotificationInfo) = NotificationDismissed(
                info.code ?: "",
                info.title ?: "",
                info.text ?: "",
                getNotificationSource(info.isRemote), Date(), info.campaignId ?: ""
        )

        private fun getNotificationSource(isRemote: Boolean): NotificationSource {
            return if (isRemote) NotificationSource.PUSH_NOTIFICATION else NotificationSource.LOCAL_NOTIFICATION
        }

        fun forPermissionStatusEvent(isEnabled: Boolean): NotificationEvent {
            // These names lack the catalog prefix the other factories use, and the event's params
            // stay empty.
            val eventName = if (isEnabled) "NotificationPermissionYes" else "NotificationPermissionNo"
            return NotificationEvent(eventName, getCatalogedPermissionStatusEvent(isEnabled))
        }

        private fun getCatalogedPermissionStatusEvent(isEnabled: Boolean): NotificationPermissionStatus {
            val status = if (isEnabled) PermissionStatus.Status.GRANTED else PermissionStatus.Status.NOT_GRANTED
            return NotificationPermissionStatus(status, emptyList())
        }

        private fun addEventParams(event: NotificationEvent, info: NotificationInfo) {
            // info.code may be null here, leaving a null value under Id, while the cataloged event
            // substitutes an empty string.
            event.params["Id"] = info.code
            // Kotlin concatenation turns a null title or text into the word null, so a null title
            // with text "Hi" gives "null - Hi".
            event.params["Message"] = info.title + " - " + info.text
            event.params["When"] = getWhen()
            event.params["Remote"] = info.isRemote.toString()
        }

        private fun addAnalyticsDataToEvent(event: NotificationEvent, info: NotificationInfo) {
            if (info.hasAnalyticsData()) {
                // Every entry is copied, and any key already present is replaced.
                event.params += info.analyticsData
            }
        }

        private fun getWhen(): String {
            // A formatter is built on each call, so no SimpleDateFormat instance is shared between
            // threads. GMT and Locale.US make the text independent of the device's zone and
            // language.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("GMT")
            return sdf.format(Date())
        }
    }
}
