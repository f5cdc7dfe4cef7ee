/*
 * Opens an analytics session and sends a foreground event when one specific activity resumes, then
 * sends a background event and closes the session when it pauses. Callbacks for any other activity
 * are ignored. The work runs on an executor, which by default has one named thread, so session
 * start and end run in the order their callbacks arrived.
 */
package com.beltatia.platform.services.analytics

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.eldatec.libs.core.Logger
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class AnalyticsLifecycleTracker(
    private val analyticsManager: AnalyticsManager,
    private val trackedActivity: Activity,
    private val backgroundThreadExecutor: Executor = Executors.newSingleThreadExecutor { r: Runnable? ->
        Thread(
            r,
            "AnalyticsLifecycleTrackerExecutor"
        )
    }
) : Application.ActivityLifecycleCallbacks {
    // Captured once at construction so queued tasks use the application context, not the activity.
    private val applicationContext: Context

    init {
        applicationContext = trackedActivity.applicationContext
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {
        if (activity != trackedActivity) {
            return
        }
        // If a custom multi-threaded executor is passed in, this task and a later pause task may
        // run out of order.
        backgroundThreadExecutor.execute {
            Logger.log(
                this@AnalyticsLifecycleTracker,
                "`onActivityResumed()` called - opening session"
            )
            analyticsManager.startSession(applicationContext)
            // Sent after startSession so the event falls inside the new session.
            analyticsManager.sendEvent("catalog.libs.analytics.AppEnteredForeground")
        }
    }

    override fun onActivityPaused(activity: Activity) {
        if (activity != trackedActivity) {
            return
        }

        // Session handling runs off the calling thread
        backgroundThreadExecutor.execute {
            Logger.log(this@AnalyticsLifecycleTracker, "`onActivityPaused()` called - closing session")
            // Sent before endSession so the event is recorded in the session being closed.
            analyticsManager.sendEvent("catalog.libs.analytics.AppEnteredBackground")
            analyticsManager.endSession(applicationContext)
        }
    }

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
