/*
 * Sends billing events to Unity through UnitySendMessage, starting a new thread for each event and
 * always targeting the same receiving object.
 */
package com.eldatec.libs.billing.unity

import com.unity3d.player.UnityPlayer
import java.util.concurrent.Executors

/**
 * Wraps the static methods in [UnityPlayer] class
 */
class UnityPlayerWrapper {

    fun sendUnityEvent(event: String, parameter: String) {
        Executors.defaultThreadFactory().newThread(Runnable {
            UnityPlayer.UnitySendMessage("TFGBillingManagerBinding", event, parameter)
        }).start()
    }
}
