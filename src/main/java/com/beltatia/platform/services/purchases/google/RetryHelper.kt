package com.beltatia.platform.services.purchases.google

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Schedules retries with exponential backoff kept apart per key: the wait is 1 second doubling with
 * each retry of that key, up to 32.
 */
class RetryHelper(
    private val scheduledExecutor: ScheduledExecutorService
) {

    private companion object {
        const val DEFAULT_WAIT_TIME_IN_SECONDS = 1L
        const val MAX_WAIT_TIME_IN_SECONDS = 32L
    }

    /**
     * Counts are kept per key, so two calls on the same key raise one shared count.
     */
    private val retryCounts = ConcurrentHashMap<String, Int>()

    /**
     * Retries made for the key since its last reset.
     */
    fun getCurrentRetryCount(key: String): Int = retryCounts[key] ?: 0

    /**
     * The wait before the next retry of the key, in seconds.
     */
    fun getRetryIntervalFromCount(key: String): Long =
        (DEFAULT_WAIT_TIME_IN_SECONDS shl getCurrentRetryCount(key).coerceAtMost(5))
            .coerceAtMost(MAX_WAIT_TIME_IN_SECONDS)

    /**
     * The delays run 1, 2, 4, 8 and 16 seconds; once the wait has reached 32 the retry is not made
     * and onReachedMaxRetries runs instead.
     */
    @JvmOverloads
    fun retry(key: String, onRetry: () -> Unit, onReachedMaxRetries: () -> Unit = {}) {
        // Counts 0 to 4 give 1, 2, 4, 8 and 16 seconds. Count 5 gives 1 shl 5 = 32, the cap;
        // coerceAtMost(5) keeps the shift from growing past it.
        val waitTime = getRetryIntervalFromCount(key)
        scheduledExecutor.schedule({
            // The wait is read before scheduling, so a reset made in the meantime does not change
            // this choice.
            if (waitTime < MAX_WAIT_TIME_IN_SECONDS) {
                retryCounts[key] = getCurrentRetryCount(key) + 1
                onRetry()
            } else {
                onReachedMaxRetries()
            }
        }, waitTime, TimeUnit.SECONDS)
    }

    /**
     * Like retry, but it never gives up: once at 32 seconds the wait stays there.
     */
    fun retryInfinitely(key: String, onRetry: () -> Unit) {
        scheduledExecutor.schedule({
            // The count keeps growing past 5, but the shift is capped, so the wait stays at 32
            // seconds.
            retryCounts[key] = getCurrentRetryCount(key) + 1
            onRetry()
        }, getRetryIntervalFromCount(key), TimeUnit.SECONDS)
    }

    /**
     * Starts the key again from the first wait and a count of zero; retries already scheduled
     * still run.
     */
    fun resetWaitTime(key: String) {
        retryCounts.remove(key)
    }
}
