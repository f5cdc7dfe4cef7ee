package com.eldatec.libs.notifications

/**
 * Hands out the notification state. Both forms give the same instance, so a change made to it in
 * one place is seen by the other readers before it is saved.
 */
interface NotificationStateRetriever {
    /**
     * The callback may run before getState returns; NotificationStateManager calls it
     * synchronously.
     */
    fun getState(callback: (NotificationState) -> Unit)

    val stateSync: NotificationState
}
