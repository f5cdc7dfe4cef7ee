/*
 * Times purchase operations and reports each one as a histogram observation through Telemetry.
 * Each operation follows the order prepare, then optional retry increases, then send. Prepare
 * stores a TelemetryMetric stamped with the current time in the shared metrics map, increase bumps
 * its retry count, and send replaces its tags, adds a bucketed retry count and observes the
 * elapsed milliseconds. SKU loads use the fixed LOAD_SKUS key, while receipt checks and purchase
 * flows are keyed by transaction id and by sku. The map is saved to SharedPreferences as JSON and
 * reloaded on construction, so RV and purchase-flow timings can span process restarts.
 */
package com.beltatia.platform.services.purchases.telemetry

import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson
import com.beltatia.platform.core.telemetry.Telemetry
import com.beltatia.platform.services.purchases.PurchaseErrorType
import java.util.concurrent.ConcurrentHashMap

class PurchasesTelemetry(
    private val telemetry: Telemetry,
    private val sharedPreferences: SharedPreferences,
    private val gson: Gson
) {
    /**
     * Holds every in-flight metric, keyed by LOAD_SKUS, a transaction id or a sku.
     * loadMetricsCache replaces the whole map and saveMetricsCache writes all entries, so the
     * LOAD_SKUS entry is saved only when some other change triggers a save.
     */
    private var metrics: MutableMap<String, TelemetryMetric> = mutableMapOf()

    init {
        // Runs before any method can be called, so an entry prepared before a restart can still be
        // increased or sent.
        loadMetricsCache()
    }

    /**
     * Registers the three histograms under the same names that sendMetric later observes. SKU
     * loads and RV calls share the 10 to 10000 ms bounds, while the purchase flow uses the wider
     * 1000 to 1000000 ms bounds.
     */
    fun setupTelemetry() {
        val latencyBuckets =
            listOf<Double>(
                10.0,
                25.0,
                50.0,
                100.0,
                200.0,
                300.0,
                400.0,
                500.0,
                600.0,
                700.0,
                800.0,
                900.0,
                1000.0,
                1100.0,
                1200.0,
                1300.0,
                1400.0,
                1500.0,
                2000.0,
                2500.0,
                3000.0,
                5000.0,
                7500.0,
                10000.0
            )
        val durationBuckets =
            listOf<Double>(
                1000.0,
                2000.0,
                3000.0,
                5000.0,
                10000.0,
                15000.0,
                25000.0,
                50000.0,
                75000.0,
                100000.0,
                200000.0,
                300000.0,
                400000.0,
                500000.0,
                1000000.0
            )
        telemetry.createHistogram(
            name = SKU_LOAD_DURATION_METRIC,
            description = "Latency for fetching products from the Apple/Google stores",
            unit = "ms",
            explicitBounds = latencyBuckets
        )
        telemetry.createHistogram(
            name = RV_REQUEST_DURATION_METRIC,
            description = "Latency for calls to Receipts Verifier",
            unit = "ms",
            explicitBounds = latencyBuckets
        )
        telemetry.createHistogram(
            name = PURCHASE_FLOW_DURATION_METRIC,
            description = "Duration from activating the Buy button to a purchase result",
            unit = "ms",
            explicitBounds = durationBuckets
        )
    }

    /**
     * Overwrites any earlier load entry and resets its retries to zero. Unlike the other prepare
     * methods, it does not save the cache.
     */
    fun prepareLoadProductMetric() {
        metrics[LOAD_SKUS_METRIC_IDENTIFIER] = TelemetryMetric(
            tags = ConcurrentHashMap(),
            initialTimestamp = System.currentTimeMillis()
        )
    }

    /**
     * Does nothing when no load entry has been prepared.
     */
    fun increaseLoadProductMetricRetries() {
        metrics[LOAD_SKUS_METRIC_IDENTIFIER]?.let {
            it.retries += 1
        }
    }

    fun sendLoadProductSuccessMetric(
        invalidSkusCount: Int
    ) {
        sendLoadProductMetric(mapOf(
            "success" to "true",
            "invalid_skus_count" to reduceNumberCardinality(invalidSkusCount)
        ))
    }

    fun sendLoadProductErrorMetric(
        errorMessage: String,
        invalidSkusCount: Int
    ) {
        sendLoadProductMetric(mapOf(
            "success" to "false",
            "invalid_skus_count" to reduceNumberCardinality(invalidSkusCount),
            "error_reason" to errorMessage
        ))
    }

    /**
     * When no entry was prepared, falls back to a metric stamped now, which makes the observed
     * duration close to zero. The entry stays in the map after sending.
     */
    private fun sendLoadProductMetric(tags: Map<String, String>) {
        val metric = metrics[LOAD_SKUS_METRIC_IDENTIFIER] ?: TelemetryMetric(
            tags = ConcurrentHashMap(),
            initialTimestamp = System.currentTimeMillis()
        )
        // Clearing first drops any tags left from an earlier send of the same entry before the new
        // set is written.
        metric.tags.clear()
        metric.tags.putAll(tags)
        // For example, 7 retries are tagged as 5-9.
        metric.tags["retry_attempts"] = reduceNumberCardinality(metric.retries)

        sendMetric(SKU_LOAD_DURATION_METRIC, metric)
    }

    fun prepareRVMetric(
        transactionId: String
    ) {
        // Carries the retry count over from an earlier entry for this transaction while restarting
        // the clock, so repeated prepares keep counting attempts.
        val retries = metrics[transactionId]?.retries ?: 0
        metrics[transactionId] = TelemetryMetric(
            tags = ConcurrentHashMap(),
            initialTimestamp = System.currentTimeMillis(),
            retries = retries
        )
        saveMetricsCache()
    }

    /**
     * Saves at once so the count survives a restart. Transaction ids with no prepared entry are
     * ignored.
     */
    fun increaseRVMetricRetries(transactionId: String) {
        metrics[transactionId]?.let {
            it.retries += 1
            saveMetricsCache()
        }
    }

    fun sendRVSuccessMetric(transactionId: String) {
        sendRVMetric(
            transactionId = transactionId,
            tags = mapOf(
                "success" to "true"
            )
        )
    }

    fun sendRVErrorMetric(
        transactionId: String,
        errorMessage: String
    ) {
        sendRVMetric(
            transactionId = transactionId,
            tags = mapOf(
                "success" to "false",
                "error_reason" to errorMessage
            )
        )
    }

    /**
     * Follows the same steps as sendLoadProductMetric, but is keyed by transaction id and observed
     * on the RV histogram.
     */
    private fun sendRVMetric(transactionId: String, tags: Map<String, String>) {
        val metric = metrics[transactionId] ?: TelemetryMetric(
            tags = ConcurrentHashMap(),
            initialTimestamp = System.currentTimeMillis()
        )
        metric.tags.clear()
        metric.tags.putAll(tags)
        metric.tags["retry_attempts"] = reduceNumberCardinality(metric.retries)

        sendMetric(RV_REQUEST_DURATION_METRIC, metric)
    }

    /**
     * Unlike prepareRVMetric, starts the retry count at zero every time.
     */
    fun preparePurchaseFlowMetric(sku: String) {
        metrics[sku] = TelemetryMetric(
            tags = ConcurrentHashMap(),
            initialTimestamp = System.currentTimeMillis()
        )
        saveMetricsCache()
    }

    fun increasePurchaseFlowMetricRetries(sku: String) {
        metrics[sku]?.let {
            it.retries += 1
            saveMetricsCache()
        }
    }

    fun sendPurchaseFlowSuccessMetric(sku: String) {
        sendPurchaseFlowMetric(
            sku = sku,
            tags = mapOf(
                "success" to "true"
            )
        )
    }

    /**
     * errorTypeName must exactly match a PurchaseErrorType constant name; otherwise valueOf throws
     * IllegalArgumentException before anything is sent.
     */
    fun sendPurchaseFlowErrorMetric(
        sku: String,
        errorTypeName: String
    ) {
        sendPurchaseFlowMetric(
            sku = sku,
            tags = mapOf(
                "success" to "false",
                "error_reason" to getPurchaseFlowErrorMessage(PurchaseErrorType.valueOf(errorTypeName))
            )
        )
    }

    private fun sendPurchaseFlowMetric(sku: String, tags: Map<String, String>) {
        val metric = metrics[sku] ?: TelemetryMetric(
            tags = ConcurrentHashMap(),
            initialTimestamp = System.currentTimeMillis()
        )
        metric.tags.clear()
        metric.tags.putAll(tags)
        metric.tags["retry_attempts"] = reduceNumberCardinality(metric.retries)

        sendMetric(PURCHASE_FLOW_DURATION_METRIC, metric)
    }

    /**
     * The value is wall-clock milliseconds since initialTimestamp. A metric stamped at 1000 and
     * sent at 1450 is observed as 450.0, and for an entry reloaded from the cache this can include
     * time when the app was not running.
     */
    private fun sendMetric(metricName: String, metric: TelemetryMetric) {
        val elapsedTime = (System.currentTimeMillis() - metric.initialTimestamp).toDouble()
        telemetry.observeHistogram(
            name = metricName,
            value = elapsedTime,
            tags = metric.tags
        )

    }

    /**
     * Every PurchaseErrorType value not listed here is reported as PaymentFailed.
     */
    private fun getPurchaseFlowErrorMessage(errorType: PurchaseErrorType): String {
        return when (errorType) {
            PurchaseErrorType.USER_CANCELED -> "UserCancelled"
            PurchaseErrorType.PURCHASE_PENDING -> "PurchasePending"
            PurchaseErrorType.RECEIPT_FAILED_TO_VALIDATE -> "ReceiptValidationFailed"
            PurchaseErrorType.RECEIPT_INVALID -> "InvalidReceipt"
            else -> "PaymentFailed"
        }
    }

    // Groups counts into ranges to keep the number of distinct tag values low
    private fun reduceNumberCardinality(count: Int): String {
        // Counts 0 to 4 keep their exact value, and larger counts map to ranges: 12 becomes 10-19.
        // Anything outside 0..99, negatives included, becomes 100+.
        return when (count) {
            in 0..4 -> "$count"
            in 5..9 -> "5-9"
            in 10..19 -> "10-19"
            in 20..49 -> "20-49"
            in 50..99 -> "50-99"
            else -> "100+"
        }
    }

    /**
     * Any failure while reading or parsing, such as malformed JSON, resets the map to empty and
     * overwrites the stored value with it.
     */
    private fun loadMetricsCache() {
        try {
            val type = MetricsCacheTypeToken().type
            metrics = gson.fromJson(
                sharedPreferences.getString(METRICS_DATA_KEY, ""),
                type
            )
        } catch (e: Exception) {
            metrics = mutableMapOf()
            saveMetricsCache()
        }
    }

    private fun saveMetricsCache() {
        sharedPreferences.edit {
            // toMap takes a copy, so the serialized snapshot is separate from the live map. The
            // androidx edit helper applies the change asynchronously by default.
            putString(METRICS_DATA_KEY, gson.toJson(metrics.toMap()))
        }
    }

    companion object {
        const val LOAD_SKUS_METRIC_IDENTIFIER = "LOAD_SKUS"
        const val SKU_LOAD_DURATION_METRIC =
            "wildlife.platform.sdk.purchases.sku.load_duration"
        const val RV_REQUEST_DURATION_METRIC =
            "wildlife.platform.sdk.purchases.receipts_verifier.request_duration"
        const val PURCHASE_FLOW_DURATION_METRIC =
            "wildlife.platform.sdk.purchases.flow_duration"
        /**
         * SharedPreferences key that holds the JSON form of the metrics map.
         */
        const val METRICS_DATA_KEY = "PURCHASES_TELEMETRY_DATA_KEY"
    }
}
