/*
 * Holds one timed operation's tags, start time in milliseconds and retry count, which are changed
 * in place and serialized with Gson.
 */
package com.beltatia.platform.services.purchases.telemetry

import java.util.concurrent.ConcurrentHashMap

internal data class TelemetryMetric(
    val tags: ConcurrentHashMap<String, String>,
    var initialTimestamp: Long,
    var retries: Int = 0
)
