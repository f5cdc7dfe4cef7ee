package com.eldatec.libs.notifications

import android.content.Context
import android.os.Bundle

/**
 * Set by the game to change a push notification before it is shown; [extras] holds the message
 * data as String extras.
 */
interface PushNotificationCustomizer {
    /**
     * This is not stored with the state, so the game sets it again on each run.
     */
    fun customize(context: Context, info: NotificationInfo, extras: Bundle)
}
