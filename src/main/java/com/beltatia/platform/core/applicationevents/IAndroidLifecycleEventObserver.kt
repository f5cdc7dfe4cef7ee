package com.beltatia.platform.core.applicationevents

/**
 * Implemented on the Unity side; receives the activity lifecycle through ApplicationEvents.
 */
interface IAndroidLifecycleEventObserver {
    /**
     * Only created, resumed, stopped and destroyed are passed on; there is no started or paused
     * call.
     */
    fun OnActivityCreated()

    fun OnActivityResumed()

    fun OnActivityStopped()

    fun OnActivityDestroyed()
}
