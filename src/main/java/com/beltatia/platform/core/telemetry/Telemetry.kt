/*
 * Implements ITelemetry by turning tags and histogram bounds into JSON with Gson and forwarding
 * each call to one static IAndroidTelemetryObserver shared by all instances. Each create call
 * stores the handle string the observer returns under the metric name. Each update looks that
 * handle up and passes it in place of the name. An update is silently dropped if its name was
 * never created, was created with no observer set, or got a null handle.
 */
package com.beltatia.platform.core.telemetry

import com.google.gson.Gson

import java.util.concurrent.ConcurrentHashMap

class Telemetry : ITelemetry {
    companion object {
        private var telemetryObserver: IAndroidTelemetryObserver? = null

        @JvmStatic
        fun setObserver(telemetryObserver: IAndroidTelemetryObserver) {
            // Replaces any earlier observer, and instances keep their stored handles and pass them
            // to the new one.
            this.telemetryObserver = telemetryObserver
        }
    }

    private val gson = Gson()
    /**
     * Belongs to each instance and maps metric name to observer handle; creating the same name
     * again overwrites the handle.
     */
    private val nameToInstrumentDict = mutableMapOf<String, String>()

    override fun createCounter(name: String, description: String, unit: String, tags: Map<String, String>?) {
        // Gson writes null tags as the text null, not as an empty object.
        val tagsJson = gson.toJson(tags)

        // The ?.run stores a handle only when an observer is set and it returned a non-null value.
        telemetryObserver?.createCounter(name, description, unit, tagsJson)?.run {
            nameToInstrumentDict[name] = this
        }
    }

    override fun addCounter(name: String, value: Int, tags: Map<String, String>?) {
        val tagsJson = gson.toJson(tags)
        // Tags are serialized before this lookup, so that work is done even when the call is then
        // dropped.
        val instrument = nameToInstrumentDict[name] ?: return

        telemetryObserver?.addCounter(instrument, value, tagsJson)
    }

    override fun createGauge(name: String, description: String, unit: String, tags: Map<String, String>?) {
        val tagsJson = gson.toJson(tags)

        telemetryObserver?.createGauge(name, description, unit, tagsJson)?.run {
            nameToInstrumentDict[name] = this
        }
    }

    override fun setGauge(name: String, value: Int, tags: Map<String, String>?) {
        val tagsJson = gson.toJson(tags)
        val instrument = nameToInstrumentDict[name] ?: return

        telemetryObserver?.setGauge(instrument, value, tagsJson)
    }

    override fun createHistogram(
        name: String,
        description: String,
        unit: String,
        tags: Map<String, String>?,
        explicitBounds: List<Double>?
    ) {
        val tagsJson = gson.toJson(tags)
        // For example, bounds [1.0, 5.0] become the string [1.0,5.0].
        val boundsJson = gson.toJson(explicitBounds)

        telemetryObserver?.createHistogram(name, description, unit, tagsJson, boundsJson)?.run {
            nameToInstrumentDict[name] = this
        }
    }

    override fun observeHistogram(
        name: String,
        value: Double,
        tags: ConcurrentHashMap<String, String>?
    ) {
        val tagsJson = gson.toJson(tags)
        val instrument = nameToInstrumentDict[name] ?: return

        telemetryObserver?.observeHistogram(instrument, value, tagsJson)
    }
}
