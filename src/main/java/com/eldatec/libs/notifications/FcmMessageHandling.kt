/*
 * Turns an incoming FCM data message into a NotificationInfo and hands it to
 * NotificationBroadcastReceiver for display, serialized as JSON. The state is loaded from
 * persistence on each message. Any exception is logged and swallowed, so a malformed message never
 * propagates out of this handler.
 */
package com.eldatec.libs.notifications

import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.eldatec.libs.core.Logger
import kotlinx.coroutines.CoroutineScope

suspend fun handleRemoteMessage(scope: CoroutineScope, message: RemoteMessage, service: FcmMessageListenerService) {
    val data = message.data
    try {
        Logger.log(scope, "FCM message received; from=%s, data=%s", message.from, data)
        val state = NotificationStatePersistence.load(service.applicationContext)
        val config = state.config
        // Only an explicit false stops here; a missing config still shows the notification, just
        // without the default small icon.
        if (config?.shouldShowRemoteNotifications() == false) {
            Logger.warn(scope, "Won't show remote notification: feature disabled")
            return
        }

        var title: String? = null
        var text: String? = null
        // Text falls back from subtitle to body to the title. For example, {title: "A", body: "B"}
        // gives text "B", and {title: "A"} gives "A". Without a title, both stay null.
        if (data.containsKey("title")) {
            title = data["title"]
            text = if (data.containsKey("subtitle")) data["subtitle"] else if (data.containsKey("body")) data["body"] else title
        }

        val jobId = if (data.containsKey("jobId")) data["jobId"] else null

        val info = NotificationInfo()
                .withTitle(title)
                .withText(text)
                .withCampaignId(jobId)
                .withCode(service.generatePushNotificationCode())
                .withRemote(true)
                .withTargetMain(true)

        if (config != null) {
            info.withSmallIcon(config.defaultIcon)
        }

        // The customizer receives every data entry as a string extra and may change info before it
        // is prepared for display.
        state.pushNotificationCustomizer?.let {
            val extras = Bundle()
            for ((key, value) in data) {
                extras.putString(key, value)
            }

            it.customize(service, info, extras)
        }

        info.prepareForDisplay(service.applicationContext, state)

        val displayIntent = Intent(NotificationBroadcastReceiver.DISPLAY_ACTION)
        displayIntent.setClass(service, NotificationBroadcastReceiver::class.java)
        displayIntent.putExtra(NotificationInfo.TAG, info.toJson(service))

        service.sendBroadcast(displayIntent)
    } catch (ex: Exception) {
        Logger.warn(scope, ex)
        return
    }
}
