package com.eldatec.libs.notifications.events

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * A cataloged analytics event: its parameters are fixed when it is built, so a pending event read
 * back from the stored state keeps them even though only this base type is restored.
 */
open class AnalyticsEvent(val parameters: Map<String, String>) {

    internal companion object {
        /** GMT, in the same form as the notification events' "When". */
        fun format(date: Date): String {
            // A new formatter on each call, since SimpleDateFormat is not thread-safe. Locale.US
            // keeps the digits ASCII on every device. For example, Date(0) gives "1970-01-01
            // 00:00:00".
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("GMT")
            return sdf.format(date)
        }

        /**
         * mapOf keeps this key order. Source is sent by enum name, such as "PUSH_NOTIFICATION".
         */
        fun notificationParameters(code: String, title: String, text: String, source: NotificationSource,
                                   date: Date, campaignId: String) = mapOf(
                "Code" to code,
                "Title" to title,
                "Text" to text,
                "Source" to source.name,
                "Date" to format(date),
                "CampaignId" to campaignId)
    }
}
