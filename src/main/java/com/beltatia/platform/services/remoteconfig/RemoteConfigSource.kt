package com.beltatia.platform.services.remoteconfig

/**
 * Where RemoteConfig gets its JSON from; the result reaches the listener, on any thread.
 */
interface RemoteConfigSource {

    /**
     * Each call starts one retrieval, and the listener may run on another thread.
     */
    fun retrieve(listener: Listener)

    interface Listener {
        fun onSuccess(data: String)

        fun onError(e: Exception)
    }
}
