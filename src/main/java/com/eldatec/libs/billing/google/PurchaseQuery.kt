/*
 * Loads the user's owned purchases from the billing client, first in-app products and then
 * subscriptions when the device reports support, maps them to PurchaseCompat and hands the
 * combined list to the listener. Each async query is wrapped in a suspending call and awaited
 * inside runBlocking, so run blocks its thread until both answers arrive. Any failed query is
 * reported to analytics and the whole query is rescheduled through the shared RetryHandler. The
 * handler's wait time grows with each retry and is reset by run and by every success.
 */
package com.eldatec.libs.billing.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.QueryPurchasesParams
import com.eldatec.libs.billing.BillingAnalytics
import com.eldatec.libs.core.Logger
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class PurchaseQuery(
    private val billingClient: BillingClient,
    private val billingAnalytics: BillingAnalytics,
    private val listener: OnQueryPurchasesListener,
    private val currencyCode: String,
    private val retryHandler: RetryHandler
) : Runnable {

    /**
     * Entry point for a fresh query. It resets the backoff first, so retries left from an earlier
     * run don't carry over a long delay.
     */
    override fun run() {
        retryHandler.resetWaitTime()
        queryPurchases()
    }

    /**
     * Holds the instance lock for the whole query, so a retry firing on the executor waits instead
     * of overlapping a running query. Retries call this method directly, not run, so the backoff
     * keeps growing until a query succeeds.
     */
    private fun queryPurchases(): Unit = synchronized(this) {
        try {
            // Query in-app purchases and, when supported, subscriptions
            runBlocking {
                // If this query or the subscription query fails, the thrown
                // PurchaseQueryFailedException skips the listener call entirely. Results already
                // fetched are discarded, and the retry fetches both types again.
                val mappedPurchases = requestByType(BillingClient.ProductType.INAPP)
                val mappedPurchaseSubs = if (areSubscriptionsSupported()) {
                    requestByType(BillingClient.ProductType.SUBS)

                } else emptyList()

                retryHandler.resetWaitTime()
                Logger.warn(this, "Query inventory was successful.")
                // In-app purchases come first in the joined list, and 0 is passed as the code.
                listener.onPurchasesUpdate(0, (mappedPurchases + mappedPurchaseSubs).toMutableList())
            }
        } catch (pqfe: PurchaseQueryFailedException) {
            Logger.warn(this@PurchaseQuery, pqfe.message)
            billingAnalytics.onRestorePurchasesFailed(
                pqfe.responseCode,
                pqfe.message
            )
            retryHandler.retry { queryPurchases() }
        }
    }

    /**
     * Adapts the callback API to a suspend call. It resumes with the mapped purchases on OK, and
     * otherwise with a PurchaseQueryFailedException that surfaces in the catch of queryPurchases.
     */
    private suspend fun requestByType(type: String) = suspendCancellableCoroutine<List<PurchaseCompat>> { continuation ->
        val startQueryTime = System.currentTimeMillis()

        val params = QueryPurchasesParams.newBuilder()
            .setProductType(type)
            .build()

        billingClient.queryPurchasesAsync(
            params,
            object : PurchasesResponseListener {

                override fun onQueryPurchasesResponse(
                    queryResult: BillingResult,
                    purchases: List<Purchase>
                ) {
                    Logger.log(
                        this@PurchaseQuery,
                        "Querying $type elapsed time: " + (System.currentTimeMillis() - startQueryTime) + " ms"
                    )
                    Logger.log(
                        this@PurchaseQuery,
                        "Querying $type result code: " + BillingResponse.getByCode(queryResult.responseCode).label + " res: " + purchases.size
                    )
                    try {
                        if (queryResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            val mappedPurchases = mutableListOf<PurchaseCompat>()
                            // Purchases for which the mapper returns null are dropped, so the
                            // result can be shorter than the raw list.
                            purchases.map { purchase ->
                                val mappedPurchase =
                                    PurchaseMapper.mapToDomain(purchase, currencyCode, type)
                                if (mappedPurchase != null) {
                                    mappedPurchases.add(mappedPurchase)
                                }
                            }
                            // The isActive checks keep a cancelled or already resumed continuation
                            // from being resumed again.
                            if (continuation.isActive) continuation.resume(mappedPurchases)
                        } else {
                            if (continuation.isActive) {
                                continuation.resumeWithException(
                                    PurchaseQueryFailedException(
                                        type,
                                        queryResult.responseCode
                                    )
                                )
                            }
                        }
                    } catch (ise: IllegalStateException) {
                        // This catch resumes nothing; it only schedules another query through the
                        // retry handler.
                        Logger.warn(this@PurchaseQuery, ise.message)
                        retryHandler.retry { queryPurchases() }
                    }
                }
            }
        )
    }

    @Suppress("MagicNumber")
    private fun areSubscriptionsSupported(): Boolean {
        val featureSupportedResult =
            billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        val resultCode = featureSupportedResult.responseCode
        Logger.log(
            this,
            "areSubscriptionsSupported resultCode: " + BillingResponse.getByCode(resultCode).label
        )
        // Only OK counts as supported. Any other code skips the subscription query, which then
        // contributes an empty list.
        return resultCode == BillingClient.BillingResponseCode.OK
    }


    inner class PurchaseQueryFailedException(
        queryType: String,
        val responseCode: Int,
    ) :
        Exception("Failed to query $queryType code:${BillingResponse.getByCode(responseCode).label}")
}
