package com.beltatia.platform.services.remoteconfig

/**
 * A config value read with Gson into its own class; the newly read object is merged into the
 * default instance, which stays the one held by RemoteConfig.
 */
interface RemoteConfigCustomDataType {
    /**
     * Data may be null; its values are merged into this default instance.
     */
    fun mergeData(data: Any?)
}
