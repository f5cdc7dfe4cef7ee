/*
 * Loads the purchases the user already owns from Google Play billing, for one-time products and,
 * where the device supports them, subscriptions, and passes the combined list to the listener. run
 * resets the retry delay and calls queryPurchases. queryPurchases blocks the calling thread while
 * requestByType turns each asynchronous billing callback into a suspend result, one product type
 * after the other. On success the retry delay is reset and the stored purchases are cleared before
 * the listener is called. On a failed query the whole sequence is scheduled again through
 * retryHelper, under the same RETRY_KEY.
 */
package com.beltatia.platform.services.purchases.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.QueryPurchasesParams
import com.eldatec.libs.billing.google.BillingResponse
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.analytics.PurchasesAnalytics
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class PurchaseQuery(
    private val billingClient: BillingClient,
    private val purchasesAnalytics: PurchasesAnalytics,
    private val listener: ((purchases: List<GooglePurchase>) -> Unit),
    private val currencyCode: String,
    private val gameProductId: String?,
    private val retryHelper: RetryHelper,
    private val purchasedProductsManager: PurchasedProductsManager,
    private val isRestore: Boolean,
) : Runnable {

    override fun run() {
        // Only a fresh run resets the delay; the retries below call queryPurchases directly, so
        // they keep the retry state left by earlier failures.
        retryHelper.resetWaitTime(RETRY_KEY)
        queryPurchases()
    }

    private fun queryPurchases() {
        // Locking on this stops a run and a retry from querying and clearing at the same time; the
        // lock is held for the whole blocking wait.
        synchronized(this) {
            try {
                // runBlocking makes the two suspend queries run in order on this thread; an
                // exception passed into a continuation comes out of runBlocking and reaches the
                // catch below.
                runBlocking {
                    val inAppPurchases = requestByType(BillingClient.ProductType.INAPP)

                    // When the feature check is not OK, subscriptions count as an empty list
                    // rather than a failure, so no retry is scheduled for that case.
                    val subscriptionPurchases: List<GooglePurchase> =
                        if (!areSubscriptionsSupported()) {
                            emptyList()
                        } else {
                            requestByType(BillingClient.ProductType.SUBS)
                        }

                    // Stored purchases are cleared only after both queries succeed, so a failed
                    // query leaves the previous state untouched.
                    cleanUp()

                    Logger.warn(this, "Query inventory was successful.")

                    // One-time purchases come first, then subscriptions; for example, 2 in-app and
                    // 1 subscription give the listener a list of 3.
                    listener.invoke(inAppPurchases + subscriptionPurchases)
                }
            } catch (ex: PurchaseQueryFailedException) {
                Logger.warn(this@PurchaseQuery, ex.message)

                // Only restore runs report the failure to analytics; all runs schedule a retry.
                if (isRestore) {
                    purchasesAnalytics.onRestoreFailed(ex.responseCode, ex.message ?: "Unknown")
                }

                retryHelper.retryInfinitely(RETRY_KEY) {
                    queryPurchases()
                }
            }
        }
    }

    /**
     * Suspends until the billing callback arrives, then resumes with the mapped purchases or
     * throws PurchaseQueryFailedException with the response code.
     */
    private suspend fun requestByType(type: String): List<GooglePurchase> =
        suspendCancellableCoroutine { cont ->
            val startTime = System.currentTimeMillis()
            val params =
                QueryPurchasesParams.newBuilder().setProductType(type).build()

            billingClient.queryPurchasesAsync(
                params
            ) { queryResult, purchases ->
                Logger.log(
                    this,
                    "Querying " + type + " elapsed time: "
                            + (System.currentTimeMillis() - startTime) + " ms"
                )
                Logger.log(
                    this, "Querying " + type + " result code: "
                            + BillingResponse.getByCode(queryResult.responseCode).label
                            + " res: " + purchases.size
                )

                try {
                    if (queryResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        // mapNotNull drops purchases the mapper returns null for, so the logged
                        // count can be higher than the size of the result; for example, 3 returned
                        // with 1 unmapped gives 2.
                        val purchaseList =
                            purchases
                                .mapNotNull {
                                    PurchaseMapper.mapToDomain(
                                        it,
                                        currencyCode,
                                        type,
                                        gameProductId,
                                    )
                                }
                                .toList()

                        // isActive guards against resuming a continuation that is cancelled or has
                        // already been resumed.
                        if (cont.isActive) cont.resume(purchaseList)
                    } else {
                        if (cont.isActive)
                            cont.resumeWithException(
                                PurchaseQueryFailedException(
                                    type,
                                    responseCode = queryResult.responseCode
                                )
                            )
                    }
                } catch (ex: IllegalStateException) {
                    // An IllegalStateException raised while resuming is logged, and the whole
                    // query is scheduled again under the same key.
                    Logger.warn(this, ex.message)
                    retryHelper.retryInfinitely(RETRY_KEY) {
                        queryPurchases()
                    }
                }
            }
        }

    private fun cleanUp() {
        retryHelper.resetWaitTime(RETRY_KEY)
        purchasedProductsManager.clearPurchases()
    }

    private fun areSubscriptionsSupported(): Boolean {
        val responseCode = billingClient.isFeatureSupported(
            BillingClient.FeatureType.SUBSCRIPTIONS
        ).responseCode

        Logger.log(
            this,
            "areSubscriptionsSupported resultCode: "
                    + BillingResponse.getByCode(responseCode).label
        )

        // Only OK counts as supported; every other code skips the subscription query.
        return responseCode == BillingClient.BillingResponseCode.OK
    }

    /**
     * The message joins the product type and the code's label, and responseCode is kept for the
     * restore-failure analytics call.
     */
    private inner class PurchaseQueryFailedException(
        queryType: String,
        val responseCode: Int,
    ) :
        Exception(
            "Failed to query $queryType code:" +
                    BillingResponse.getByCode(responseCode).label
        )

    companion object {
        /**
         * Resets and retries share this key, so they all act on one retry state in retryHelper.
         */
        private const val RETRY_KEY = "queryPastPurchases"
    }
}
