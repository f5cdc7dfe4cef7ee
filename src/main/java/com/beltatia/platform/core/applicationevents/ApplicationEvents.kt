/*
 * Fans Android activity lifecycle callbacks out to two kinds of subscriber: plain lambdas filed
 * under an event type, and IAndroidLifecycleEventObserver objects. The singleton itself is the
 * callback given to the Application. register(activity, observer) installs it, and unregister
 * removes it once every list is empty. Created, resumed, stopped and destroyed each notify the
 * matching lambda list first, then every lifecycle observer; started, paused and save-state do
 * nothing. The lists are copy-on-write, so adding or removing an observer during a dispatch does
 * not disturb the loop already running.
 */
package com.beltatia.platform.core.applicationevents

import android.app.Activity
import android.app.Application
import android.os.Bundle

import java.util.concurrent.CopyOnWriteArrayList

object ApplicationEvents : Application.ActivityLifecycleCallbacks {
    enum class EventType {
        LAUNCHED,
        FOREGROUND,
        BACKGROUND,
        TERMINATE
    }

    private val launchedObservers: CopyOnWriteArrayList<(Activity) -> Unit> = CopyOnWriteArrayList()
    private val foregroundObservers: CopyOnWriteArrayList<(Activity) -> Unit> = CopyOnWriteArrayList()
    private val backgroundObservers: CopyOnWriteArrayList<(Activity) -> Unit> = CopyOnWriteArrayList()
    private val terminateObservers: CopyOnWriteArrayList<(Activity) -> Unit> = CopyOnWriteArrayList()

    private val lifecycleObservers: CopyOnWriteArrayList<IAndroidLifecycleEventObserver> = CopyOnWriteArrayList()

    /**
     * Lambdas are only stored here and do not install the callback, so they receive events only
     * while the other register overload has installed the singleton. A lambda added twice is
     * called twice per event.
     */
    fun register(observer: (Activity) -> Unit, eventType: EventType) {
        when (eventType) {
            EventType.LAUNCHED -> {
                launchedObservers.add(observer)
            }
            EventType.FOREGROUND -> {
                foregroundObservers.add(observer)
            }
            EventType.BACKGROUND -> {
                backgroundObservers.add(observer)
            }
            EventType.TERMINATE -> {
                terminateObservers.add(observer)
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Activity creation is what LAUNCHED means here, and lambdas run before lifecycle
        // observers.
        iterate(launchedObservers) { it(activity) }
        iterate(lifecycleObservers) { it.OnActivityCreated() }
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
        iterate(foregroundObservers) { it(activity) }
        iterate(lifecycleObservers) { it.OnActivityResumed() }
    }

    override fun onActivityPaused(activity: Activity) {
    }

    /**
     * Stopped, not paused, is what counts as BACKGROUND.
     */
    override fun onActivityStopped(activity: Activity) {
        iterate(backgroundObservers) { it(activity) }
        iterate(lifecycleObservers) { it.OnActivityStopped() }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        iterate(terminateObservers) { it(activity) }
        iterate(lifecycleObservers) { it.OnActivityDestroyed() }
    }

    /**
     * Iterating a CopyOnWriteArrayList walks a snapshot, so a change made by an action takes
     * effect from the next event.
     */
    private fun <T> iterate(collection: Collection<T>, action: (T) -> Unit) {
        for (element in collection) {
            action(element)
        }
    }

    @JvmStatic
    fun register(activity: Activity, lifecycleObserver: IAndroidLifecycleEventObserver) {
        // The cast throws if the application context is not an Application.
        val application = activity.applicationContext as Application

        lifecycleObservers.add(lifecycleObserver)
        // Unregister first so the callbacks are never registered twice
        application.unregisterActivityLifecycleCallbacks(this)
        application.registerActivityLifecycleCallbacks(this)
    }

    @JvmStatic
    fun unregister(activity: Activity, lifecycleObserver: IAndroidLifecycleEventObserver) {
        val application = activity.applicationContext as Application

        // remove drops one occurrence, so an observer added twice leaves a copy behind and the
        // callback stays installed.
        lifecycleObservers.remove(lifecycleObserver)
        // The whole singleton is unregistered only once no observer or lambda is left to receive
        // events.
        if (listOf(lifecycleObservers, launchedObservers, foregroundObservers, backgroundObservers, terminateObservers).all { it.isEmpty() }) {
            application.unregisterActivityLifecycleCallbacks(this)
        }
    }
}
