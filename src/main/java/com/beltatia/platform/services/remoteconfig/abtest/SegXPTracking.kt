package com.beltatia.platform.services.remoteconfig.abtest

import com.beltatia.platform.services.remoteconfig.RemoteConfigCustomDataType

/**
 * The "SegXPTracking" config value: the key and value added to the events of SegXP experiments.
 */
class SegXPTracking : RemoteConfigCustomDataType {

    var trackingKey: String = ""

    var trackingValue: String = ""

    /**
     * Only another SegXPTracking overwrites both fields; empty strings from it replace earlier
     * values too.
     */
    override fun mergeData(data: Any?) {
        if (data is SegXPTracking) {
            trackingKey = data.trackingKey
            trackingValue = data.trackingValue
        }
    }
}
