/*
 * Handles notification broadcasts. onReceive decodes a NotificationInfo from the intent, logs and
 * drops it when decoding gives null, and otherwise routes by action to display or dismiss. Both of
 * those run their background routine inside runBlocking, so the receiver thread waits until it
 * returns. validateNotification checks the stored app version first, then that the custom layout's
 * image properties and the small icon all name drawable resources.
 */
package com.eldatec.libs.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.Resources

import androidx.annotation.VisibleForTesting

import com.eldatec.libs.core.Logger

import kotlinx.coroutines.runBlocking

internal class NotificationBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Decoding happens before the action is read, so even a known action is ignored when the
        // intent carries no usable info.
        val displayInfo = NotificationInfo.fromIntent(intent, context)
        if (displayInfo != null) {
            when (intent.action) {
                DISPLAY_ACTION -> this.display(context, displayInfo, intent)
                DISMISS_ACTION -> this.dismiss(context, displayInfo)
                else -> Logger.warn(this, "Unknown action: %s", intent.action)
            }
        } else {
            Logger.warn(this, "Null Notification info")
        }
    }

    /**
     * runBlocking keeps onReceive from returning before displayInBackground finishes; the receiver
     * itself and the original intent are passed along.
     */
    private fun display(context: Context, info: NotificationInfo, broadcastIntent: Intent) = runBlocking {
        displayInBackground(info, context, this@NotificationBroadcastReceiver, broadcastIntent)
    }

    @VisibleForTesting
    internal fun validateNotification(state: NotificationState, context: Context, notificationInfo: NotificationInfo): Boolean {
        // A stored version that is null or empty skips this check; any other value must equal the
        // notification's appVersion, so stored "2.1" against "2.0" rejects before any resource
        // lookup.
        state.appVersionIdentifier?.let { identifier ->
            identifier.appVersion?.let { appVersion ->
                if (appVersion.isNotEmpty() && appVersion != notificationInfo.appVersion) {
                    return false
                }
            }
        }
        // && short-circuits, so the small icon is looked up only when the custom layout passed.
        return validateCustomNotification(context.resources, notificationInfo.customNotification)
                && validateBasicNotification(context.resources, notificationInfo)
    }

    private fun validateCustomNotification(resources: Resources, customNotification: CustomNotification?): Boolean {
        var valid = true
        if (customNotification == null) {
            return true
        }
        // One IMAGE_VIEW_RESOURCE property that is not a drawable makes the layout invalid;
        // properties of other types never change it.
        for (property in customNotification.properties) {
            if (property.type === PropertyType.IMAGE_VIEW_RESOURCE) {
                try {
                    // The id arrives as a Double, so 12.0 becomes 12; data of any other type fails
                    // the cast, lands in the catch and marks the layout invalid.
                    val id = (property.data as Double).toInt()
                    // Throws if the resource id does not exist
                    resources.getResourceName(id)
                    val type = resources.getResourceTypeName(id)
                    valid = valid && DRAWABLE_CONSTANT == type
                } catch (e: Exception) {
                    Logger.warn(this, e.message)
                    valid = false
                }

            }
        }
        return valid
    }

    private fun validateBasicNotification(resources: Resources, info: NotificationInfo): Boolean {
        return try {
            // An unknown id throws and the catch returns false, so a missing icon and a
            // non-drawable icon are both rejected.
            val type = resources.getResourceTypeName(info.smallIcon)
            DRAWABLE_CONSTANT == type
        } catch (e: Exception) {
            Logger.warn(this, e.message)
            false
        }
    }

    private fun dismiss(context: Context, info: NotificationInfo) = runBlocking {
        dismissInBackground(info, context)
    }

    companion object {
        const val DISPLAY_ACTION = "com.eldatec.libs.notifications.action.DISPLAY"
        const val DISMISS_ACTION = "com.eldatec.libs.notifications.action.DISMISS"
        const val OPEN_ACTION = "com.eldatec.libs.notifications.action.OPEN"
        const val DRAWABLE_CONSTANT = "drawable"
    }
}
