package com.eldatec.libs.notifications.events

/**
 * The notification permission status, with the statuses of related permissions (such as single
 * channels) listed after it.
 */
class NotificationPermissionStatus(status: PermissionStatus.Status, others: List<PermissionStatus>) :
        AnalyticsEvent(mapOf("Status" to status.name) + others.associate { it.name to it.status.name })
