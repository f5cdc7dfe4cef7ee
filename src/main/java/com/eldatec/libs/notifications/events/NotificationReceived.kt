/*
 * Analytics event whose parameter map is the six shared notification fields, the date formatted in
 * GMT.
 */
package com.eldatec.libs.notifications.events

import java.util.Date

class NotificationReceived(code: String, title: String, text: String, source: NotificationSource, date: Date, campaignId: String) :
        AnalyticsEvent(notificationParameters(code, title, text, source, date, campaignId))
