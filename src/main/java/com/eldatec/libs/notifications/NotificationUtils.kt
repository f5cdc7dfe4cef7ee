/*
 * Reports, through NotificationManagerCompat, whether the given context's app may currently post
 * notifications.
 */
package com.eldatec.libs.notifications

import android.content.Context
import androidx.core.app.NotificationManagerCompat

object NotificationUtils {
    @JvmStatic
    fun areNotificationsEnabled(context: Context): Boolean {
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }
}
