package com.beltatia.platform.core.telemetry

/**
 * Implemented on the Unity side. The create calls return the id of the new instrument (or null),
 * which the update calls then name; tags and bounds arrive as JSON.
 */
interface IAndroidTelemetryObserver {
    /**
     * A null id means no instrument was made, so there is nothing for addCounter to name.
     */
    fun createCounter(name: String, description: String, unit: String, tags: String): String?

    fun addCounter(instrument: String, value: Int, tags: String)

    /**
     * Gauges take a set Int value, while counters add to theirs.
     */
    fun createGauge(name: String, description: String, unit: String, tags: String): String?

    fun setGauge(instrument: String, value: Int, tags: String)

    /**
     * explicitBounds arrives as JSON like the tags; histogram values are Double, while counter and
     * gauge values are Int.
     */
    fun createHistogram(name: String, description: String, unit: String, tags: String, explicitBounds: String): String?

    fun observeHistogram(instrument: String, value: Double, tags: String)
}
