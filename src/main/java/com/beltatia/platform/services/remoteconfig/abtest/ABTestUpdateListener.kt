/*
 * Handles remote config update callbacks for A/B tests and reports the outcome through
 * abTestListener.onTestsHandled. After a successful update it merges and saves the test config
 * into the shared state, sends one ABTestAttribution event per trackable test, reports SegXP
 * exposures, and signals success. Failures matter only while the shared retry mode is on, and then
 * they force new updates until the retry budget runs out. Sent events are recorded in private
 * SharedPreferences, so the same attribution is not sent twice, even across launches.
 */
package com.beltatia.platform.services.remoteconfig.abtest

import android.content.Context
import android.content.SharedPreferences

import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.analytics.IAnalyticsManager
import com.beltatia.platform.services.remoteconfig.RemoteConfig
import com.beltatia.platform.services.remoteconfig.UpdateListener

internal class ABTestUpdateListener(
    private val context: Context,
    private val analyticsManager: IAnalyticsManager,
    private val abTestListener: ABTestListener,
    private val remoteConfig: RemoteConfig,
    private val managerSharedState: ABTestManager.SharedState
) : UpdateListener {

    private val sharedPrefs: SharedPreferences = context.getSharedPreferences("com.eldatec.libs.abtest.ABTestManager.ABTestUpdateListener", Context.MODE_PRIVATE)

    /**
     * Decremented before the check in onUpdateFailed, so the first two failures force an update
     * and the third turns retry mode off and reports false.
     */
    private var retryCount = 3

    //
    // UpdateListener
    //

    override fun onUpdateStarted() {}

    override fun onUpdateFailed() {
        if (managerSharedState.isRetryModeEnabled) {
            retryCount--

            if (retryCount <= 0) {
                managerSharedState.isRetryModeEnabled = false
                abTestListener.onTestsHandled(false)
            } else {
                remoteConfig.forceUpdate()
            }
        }
    }

    override fun onUpdateUnnecessary() {
        abTestListener.onTestsHandled(true)
    }

    override fun onUpdateFinished() {
        // Ending retry mode here means later failures no longer trigger forced updates.
        managerSharedState.isRetryModeEnabled = false

        // The data is read only when a default exists for the key; otherwise the listener acts as
        // if there were no tests and still reports success.
        val abTestConfig = if (remoteConfig.hasDefaultValue("TFGABTests")) remoteConfig.getData("TFGABTests") as ABTestConfig? else null

        if (abTestConfig == null || !abTestConfig.hasTests()) {
            Logger.log(this, "No tests to handle")

            abTestListener.onTestsHandled(true)
            return
        }

        val segXPExperimentNameList = ArrayList<String>()
        val segXPTracking = if (remoteConfig.hasDefaultValue("SegXPTracking")) remoteConfig.getData("SegXPTracking") as SegXPTracking? else null

        // Holding the new ONLINE config no matter what status the tests are
        managerSharedState.testState.handleFinalConfig(abTestConfig)
        ABTestState.save(context, managerSharedState.testState)

        //
        // Sending events
        //

        val filtered = abTestConfig.tests.filter { it.isTrackable() }

        for (test in filtered) {
            val abTestAttributionData = HashMap<String, String>()

            abTestAttributionData["name"] = test.name
            abTestAttributionData["version"] = test.version.toString()
            abTestAttributionData["group"] = test.group

            if (test.isSegxpExperiment) {
                // Add the tracking data to the event
                if (segXPTracking != null && segXPTracking.trackingKey.isNotEmpty()) {
                    abTestAttributionData[segXPTracking.trackingKey] = segXPTracking.trackingValue
                }

                segXPExperimentNameList.add(test.name)
            }

            // The dedup key is the event name plus the JSON of its parameters, so a change of
            // version, group or SegXP value yields a new key and a new event.
            if (!eventAlreadySent("ABTestAttribution", abTestAttributionData)) {
                analyticsManager.sendEvent("ABTestAttribution", abTestAttributionData)
                recordEventSent("ABTestAttribution", abTestAttributionData)
            }
        }

        // Exposures are reported only when at least one SegXP test was trackable and tracking data
        // exists, even if its tracking key was empty.
        if (segXPExperimentNameList.isNotEmpty() && segXPTracking != null) {
            remoteConfig.trackSegXPExposedExperiments(segXPExperimentNameList, segXPTracking.trackingValue)
        }

        abTestListener.onTestsHandled(true)
    }

    //
    // Take care of avoiding duplicated ABTestAttribution events
    //

    private fun getSerializedEvent(name: String, eventParams: Map<String, String>): String {
        return name + ABTestManager.GSON.toJson(eventParams)
    }

    private fun recordEventSent(name: String, eventParams: Map<String, String>) {
        val eventId = getSerializedEvent(name, eventParams)

        val sharePrefsEditor = sharedPrefs.edit()
        sharePrefsEditor.putBoolean(eventId, true)
        // apply writes asynchronously, so the record is in memory at once but may reach disk
        // later.
        sharePrefsEditor.apply()
    }

    private fun eventAlreadySent(name: String, eventParams: Map<String, String>): Boolean {
        val eventId = getSerializedEvent(name, eventParams)
        return sharedPrefs.getBoolean(eventId, false)
    }
}
