/*
 * Schedules retries on an executor with a delay that doubles until it reaches a cap.
 */
package com.eldatec.libs.billing.google

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class RetryHandler(
    private val scheduledExecutor: ScheduledExecutorService
) {

    var currentWaitTime = RetryHandler.DEFAULT_WAIT_TIME_IN_SECONDS

    private companion object {
        const val DEFAULT_WAIT_TIME_IN_SECONDS = 1L
        const val MAX_WAIT_TIME_IN_SECONDS = 32L
    }


    fun retry(onRetry: () -> Unit) = retry(onRetry, {})

    fun retry(onRetry: () -> Unit, onReachedMaxRetries: () -> Unit) {
        // The delay is read when the task is scheduled and doubled only when the task runs. From a
        // reset, retries fire after 1, 2, 4, 8 and 16 seconds. The next call, scheduled 32 seconds
        // out, runs onReachedMaxRetries instead, which the one-argument overload leaves empty.
        scheduledExecutor.schedule(Runnable {
            if (currentWaitTime < MAX_WAIT_TIME_IN_SECONDS) {
                currentWaitTime *= 2
                onRetry()
            } else {
                onReachedMaxRetries()
            }
        }, currentWaitTime, TimeUnit.SECONDS)
    }

    fun resetWaitTime() {
        currentWaitTime = RetryHandler.DEFAULT_WAIT_TIME_IN_SECONDS
    }
}
