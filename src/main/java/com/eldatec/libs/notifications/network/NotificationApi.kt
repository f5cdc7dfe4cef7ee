package com.eldatec.libs.notifications.network

import android.content.Context

/**
 * A suspend call, so it must run inside a coroutine. NotificationApiService returns false instead
 * of throwing.
 */
interface NotificationApi {
    /**
     * Registers the token on the notification (TFG) server; true when the server accepted it.
     */
    suspend fun registerToken(token: String?, userId: String?, optOuts: List<String>?, appName: String?, context: Context): Boolean
}
