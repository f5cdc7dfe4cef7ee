/*
 * Where a notification came from; the constant's name becomes the events' Source parameter.
 */
package com.eldatec.libs.notifications.events

enum class NotificationSource {
    PUSH_NOTIFICATION,
    LOCAL_NOTIFICATION
}
