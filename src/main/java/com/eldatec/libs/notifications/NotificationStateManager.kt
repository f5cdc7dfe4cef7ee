/*
 * Both getState and stateSync load through NotificationStatePersistence, so the callback runs at
 * once on the caller's thread with the same cached state instance.
 */
package com.eldatec.libs.notifications

import android.content.Context

/**
 * The state retriever backed by [NotificationStatePersistence].
 */
class NotificationStateManager(context: Context) : NotificationStateRetriever {
    private val context: Context = context.applicationContext

    override fun getState(callback: (NotificationState) -> Unit) {
        callback(NotificationStatePersistence.load(context))
    }

    override val stateSync: NotificationState
        get() = NotificationStatePersistence.load(context)
}
