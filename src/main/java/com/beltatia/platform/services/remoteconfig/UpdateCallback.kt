package com.beltatia.platform.services.remoteconfig

import org.json.JSONObject

/**
 * Can refuse a retrieved config and can add parameters to the config request.
 */
interface UpdateCallback {
    /**
     * Returning false refuses the retrieved config.
     */
    fun shouldAcceptConfig(config: JSONObject): Boolean

    fun retrieveAdditionalParams(): Map<String, String>?
}
