/*
 * Sends one POST, on its own thread once started, with the experiment slugs and the tracking value
 * as JSON to the given URL. The reply code is only logged, and any failure is logged as a warning
 * and never retried. getSegXPURL builds such a URL.
 */
package com.beltatia.platform.services.remoteconfig.abtest

import com.eldatec.libs.core.Logger
import java.net.HttpURLConnection
import java.net.URL

/**
 * Posts, on its own thread, the SegXP experiments the player was exposed to, with the tracking
 * value.
 */
class SegXPExposedNotifier(
    private val segXPSlugs: List<String>,
    private val trackingValue: String,
    private val url: String
) : Thread("android_SegXPExposedNotifier") {

    override fun run() {
        try {
            val body = ABTestManager.GSON.toJson(mapOf("experiments" to segXPSlugs, "tracking_value" to trackingValue))
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
            // Reading responseCode waits for the server's reply.
            Logger.log(this, "Exposed experiments sent: HTTP %d", connection.responseCode)
            connection.disconnect()
        } catch (ex: Exception) {
            Logger.warn(this, ex)
        }
    }

    companion object {
        private const val SEGXP_PRODUCTION_URL = "https://segxp.service.example"
        private const val SEGXP_STAGING_URL = "https://segxp-staging.service.example"

        /**
         * The system property "segxp.url", when set, replaces the base URL.
         */
        @JvmStatic
        fun getSegXPURL(debug: Boolean): String {
            // The system property overrides both addresses, debug only picks staging over
            // production when the property is unset, and "/exposed" is always appended.
            val baseUrl = System.getProperty("segxp.url") ?: if (debug) SEGXP_STAGING_URL else SEGXP_PRODUCTION_URL
            return "$baseUrl/exposed"
        }
    }
}
