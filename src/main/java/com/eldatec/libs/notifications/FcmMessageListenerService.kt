package com.eldatec.libs.notifications

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import java.util.UUID

/**
 * Receives push messages and hands each to [handleRemoteMessage], which broadcasts it for display.
 */
class FcmMessageListenerService : FirebaseMessagingService() {

    /**
     * runBlocking keeps onMessageReceived from returning before handleRemoteMessage finishes.
     */
    override fun onMessageReceived(message: RemoteMessage) = runBlocking {
        handleRemoteMessage(this, message, this@FcmMessageListenerService)
    }

    /** A new code per push, so each push is shown as its own notification. */
    fun generatePushNotificationCode(): String {
        return "push-" + UUID.randomUUID()
    }
}
