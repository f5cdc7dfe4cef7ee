package com.beltatia.platform.services.remoteconfig

/**
 * Hears about config updates; RemoteConfig calls it on the main thread.
 */
interface UpdateListener {
    /**
     * Called on the main thread, so work done here blocks it.
     */
    fun onUpdateStarted()

    fun onUpdateFinished()

    fun onUpdateFailed()

    fun onUpdateUnnecessary()
}
