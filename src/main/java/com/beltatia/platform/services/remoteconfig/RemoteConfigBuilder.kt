/*
 * Collects settings for RemoteConfig through chained with-methods and applies them in build. build
 * constructs the instance from the application context, sets debug and registers the optional
 * listener. Unless disabled, it also builds an ABTestManager wired to the new config. Defaults are
 * a five-minute interval, active mode and debug off.
 */
package com.beltatia.platform.services.remoteconfig

import android.content.Context
import com.beltatia.platform.services.analytics.IAnalyticsManager
import com.beltatia.platform.services.remoteconfig.abtest.ABTestListener
import com.beltatia.platform.services.remoteconfig.abtest.ABTestManager
import java.util.concurrent.TimeUnit

class RemoteConfigBuilder(private val context: Context) {

    /**
     * Five minutes in milliseconds, 300000.
     */
    internal var updateIntervalMillis = TimeUnit.MINUTES.toMillis(5)
    internal var updateListener: UpdateListener? = null
    internal  var passiveMode = false
    internal var debug = false
    internal var disableABTestInitialization = false
    internal var abTestListener : ABTestListener? = null
    /**
     * build reads this when AB test initialization is enabled, so withAnalyticsManager must be
     * called first or build throws UninitializedPropertyAccessException.
     */
    internal lateinit var analyticsManager: IAnalyticsManager

    fun withUpdateInterval(updateIntervalMillis: Long) : RemoteConfigBuilder {
        // Zero and negative values fail here with IllegalArgumentException, before the
        // constructor's own check is reached.
        if (updateIntervalMillis < 1) {
            throw IllegalArgumentException("Update interval can't be smaller than 1")
        }

        this.updateIntervalMillis = updateIntervalMillis
        return this
    }

    fun withUpdateListener(updateListener: UpdateListener) : RemoteConfigBuilder {
        this.updateListener = updateListener
        return this
    }

    fun withAnalyticsManager(analyticsManager: IAnalyticsManager): RemoteConfigBuilder {
        this.analyticsManager = analyticsManager
        return this
    }

    /**
     * Passive mode will not perform network requests automatically
     * In this mode, onUpdateUnnecessary will be called upon start.
     */
    fun withPassiveMode(passive: Boolean): RemoteConfigBuilder{
        this.passiveMode = passive

        return this
    }

    fun withDebug(debug: Boolean): RemoteConfigBuilder{
        this.debug = debug
        return this
    }

    fun withABTestListener(abTestListener: ABTestListener): RemoteConfigBuilder {
        this.abTestListener = abTestListener

        return this
    }

    /**
     * If your app doesn't use ABTestManager, then disable its initialization.
     */
    fun disableABTestInitialization() : RemoteConfigBuilder{
        this.disableABTestInitialization = true

        return this
    }

    fun build(): RemoteConfig {
        // Passing the application context keeps the long-lived instance from holding an activity;
        // constructing it also makes it the object getInstance returns.
        val remoteConfig = RemoteConfig( context.applicationContext, updateIntervalMillis, passiveMode)

        remoteConfig.setDebug(debug)

        if (updateListener != null) {
            remoteConfig.registerListener(updateListener)
        }

        if (!disableABTestInitialization) {
            // Used when no listener was given
            val defaultABTestListener = object : ABTestListener {}

            val manager = ABTestManager.init(context)
                .withAnalyticsManager(analyticsManager)
                .withRemoteConfig(remoteConfig)
                .withListener(abTestListener?: defaultABTestListener)
                .build()

            // Assigned only after the manager's build, which already received remoteConfig before
            // this field was set.
            remoteConfig.abTestManager = manager
        }

        return remoteConfig
    }
}
