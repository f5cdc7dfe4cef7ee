/*
 * Declares metric instruments (counters, gauges and histograms). Each is created once under a name
 * and then updated by that name, with optional string tags.
 */
package com.beltatia.platform.core.telemetry

import java.util.concurrent.ConcurrentHashMap

interface ITelemetry {
    fun createCounter(
        name: String,
        description: String = "",
        unit: String = "",
        tags: Map<String, String>? = null
    )

    fun addCounter(name: String, value: Int, tags: Map<String, String>? = null)

    fun createGauge(
        name: String,
        description: String = "",
        unit: String = "",
        tags: Map<String, String>? = null
    )

    fun setGauge(name: String, value: Int, tags: Map<String, String>? = null)

    /**
     * explicitBounds is an optional list of histogram bucket boundaries.
     */
    fun createHistogram(
        name: String,
        description: String = "",
        unit: String = "",
        tags: Map<String, String>? = null,
        explicitBounds: List<Double>? = null
    )

    /**
     * Unlike the other update methods, this one types its tags as ConcurrentHashMap rather than
     * Map.
     */
    fun observeHistogram(
        name: String,
        value: Double,
        tags: ConcurrentHashMap<String, String>? = null
    )
}
