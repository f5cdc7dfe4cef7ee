/*
 * Carries the generic Map<String, TelemetryMetric> type so that Gson can deserialize the metrics
 * cache.
 */
package com.beltatia.platform.services.purchases.telemetry

import com.google.gson.reflect.TypeToken

internal class MetricsCacheTypeToken :
    TypeToken<Map<String, TelemetryMetric>>()
