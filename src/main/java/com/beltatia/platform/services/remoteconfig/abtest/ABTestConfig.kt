package com.beltatia.platform.services.remoteconfig.abtest

import com.beltatia.platform.services.remoteconfig.RemoteConfigCustomDataType

/**
 * The "TFGABTests" config value: the tests the player is in.
 */
class ABTestConfig : RemoteConfigCustomDataType {

    var tests: List<ABTest> = emptyList()

    fun hasTests(): Boolean {
        return tests.isNotEmpty()
    }

    /**
     * Only another ABTestConfig replaces the tests; any other data leaves them as they were.
     */
    override fun mergeData(data: Any?) {
        if (data is ABTestConfig) {
            tests = data.tests
        }
    }
}
