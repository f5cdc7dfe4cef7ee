package com.beltatia.platform.services.remoteconfig.abtest

import android.content.Context
import com.google.gson.Gson
import com.beltatia.platform.services.analytics.IAnalyticsManager
import com.beltatia.platform.services.remoteconfig.RemoteConfig

/**
 * Reads the A/B tests from each config update: defines their config values and registers the
 * update listener that saves the test state and sends the attribution events.
 */
class ABTestManager private constructor(internal val sharedState: SharedState) {

    /**
     * State shared with the update listener. Retry mode is on until the first update finishes.
     */
    internal class SharedState(var testState: ABTestState) {
        var isRetryModeEnabled = true
    }

    class Builder(private val context: Context) {
        private lateinit var analyticsManager: IAnalyticsManager
        private lateinit var remoteConfig: RemoteConfig
        private lateinit var listener: ABTestListener

        fun withAnalyticsManager(analyticsManager: IAnalyticsManager): Builder {
            this.analyticsManager = analyticsManager
            return this
        }

        fun withRemoteConfig(remoteConfig: RemoteConfig): Builder {
            this.remoteConfig = remoteConfig
            return this
        }

        fun withListener(listener: ABTestListener): Builder {
            this.listener = listener
            return this
        }

        /**
         * All three with* calls must come first; an unset lateinit field throws
         * UninitializedPropertyAccessException here.
         */
        fun build(): ABTestManager {
            // The saved state is loaded before the listener is registered, so the listener starts
            // from what the last run kept.
            val manager = ABTestManager(SharedState(ABTestState.load(context)))

            // Defaults are defined before the listener is registered, so any update reaching the
            // listener already has both keys defined.
            remoteConfig.defineDefaultValue("TFGABTests", ABTestConfig())
            remoteConfig.defineDefaultValue("SegXPTracking", SegXPTracking())
            remoteConfig.registerListener(
                ABTestUpdateListener(context, analyticsManager, listener, remoteConfig, manager.sharedState)
            )

            return manager
        }
    }

    companion object {
        @JvmField
        val GSON: Gson = Gson()

        @JvmStatic
        fun init(context: Context): Builder {
            return Builder(context)
        }
    }
}
