/*
 * Verifies Google purchases against a remote receipt service and keeps two JSON string arrays in
 * SharedPreferences: one for purchases awaiting verification and one for purchases already
 * verified. verifyReceipt registers the caller under the purchase. It wraps the caller in one
 * listener that updates both stored lists and telemetry, then starts a ValidateReceiptTask through
 * verifyReceiptAttempt. When the task asks for a retry, retryVerifyReceipt hands the next attempt
 * to RetryHelper, which reuses the same wrapping listener. Every final outcome goes through
 * stopTasksForPurchase, which cancels the task and returns all callers waiting on that purchase,
 * so a later call for it starts a new check.
 */
package com.beltatia.platform.services.purchases.google.verifier

import com.eldatec.libs.billing.google.verifier.ReceiptVerifierBody
import android.content.SharedPreferences
import com.eldatec.libs.core.Logger
import com.eldatec.libs.billing.CustomPlayerIdProvider
import com.eldatec.libs.billing.google.verifier.SyncData
import com.beltatia.platform.services.purchases.PayloadBuilder
import com.beltatia.platform.services.purchases.google.GooglePurchase
import com.beltatia.platform.services.purchases.google.PurchaseMapper
import com.beltatia.platform.services.purchases.google.RetryHelper
import com.beltatia.platform.services.purchases.telemetry.PurchasesTelemetry
import org.json.JSONArray
import org.json.JSONException

class ReceiptVerifier(
    private val sharedPrefs: SharedPreferences,
    private val server: ReceiptVerifierServer,
    private val fiu: String,
    private val deviceModel: String,
    internal var enabledServices: List<String>,
    private val adId: String?,
    playerIdProvider: CustomPlayerIdProvider?,
    private val retryHelper: RetryHelper,
    private val payloadBuilder: PayloadBuilder,
    private val purchasesTelemetry: PurchasesTelemetry,
) {
    /**
     * Keyed by purchase, so at most one validation task runs per purchase.
     */
    val activeTasks = mutableMapOf<GooglePurchase, ValidateReceiptTask>()

    /**
     * Keyed by purchase, so a second verifyReceipt call for a purchase already being verified starts
     * no check of its own and gets that check's outcome.
     */
    private val listeners = mutableMapOf<GooglePurchase, MutableList<ReceiptValidatorListener>>()

    private val serverAddress: String = System.getProperty("receipts.verifier.url", "https://receipts-verifier.example")

    /**
     * Starts null, but the init block at the end of the class runs after this initializer and
     * replaces it, so once construction finishes it is never null.
     */
    private var customPlayerIdProvider: CustomPlayerIdProvider? = null

    @Synchronized
    fun getVerifiedPurchases(): List<GooglePurchase> {
        // Malformed stored JSON yields an empty list instead of an error. Entries PurchaseMapper
        // cannot map are skipped, so the result may be shorter than the stored array.
        return try {
            val purchases = mutableListOf<GooglePurchase>()

            val jsonArray = JSONArray(
                sharedPrefs.getString(SHARED_PREFS_VERIFIED_KEY, "[]")
            )
            for (i in 0 until jsonArray.length()) {
                PurchaseMapper.mapFromString(jsonArray.getString(i))?.let {
                    purchases.add(it)
                }
            }
            purchases
        } catch (exception: JSONException) {
            Logger.warn(this, exception)
            listOf()
        }
    }

    fun verifyReceipt(purchase: GooglePurchase, listener: ReceiptValidatorListener) {
        synchronized(this) {
            // The return leaves verifyReceipt, so a duplicate caller only joins the waiting list.
            // Doing the check and the insert in one synchronized block keeps two threads from both
            // starting a check for the same purchase.
            listeners[purchase]?.let { it += listener; return }
            listeners[purchase] = mutableListOf(listener)
        }

        // Only this wrapper is given to tasks; the caller's listener is reached later through the
        // list that stopTasksForPurchase returns.
        val validatorListener = object : ReceiptValidatorListener {
            override fun onValidReceipt(purchase: GooglePurchase) {
                purchase.validationRetryCount =
                    retryHelper.getCurrentRetryCount(purchase.id)
                // The purchase is stored before the task is stopped and the waiting callers are
                // told, so they already find it in getVerifiedPurchases.
                addVerifiedPurchase(purchase)
                val waiting = stopTasksForPurchase(purchase)
                purchasesTelemetry.sendRVSuccessMetric(purchase.id)
                removeUnverifiedPurchase(purchase)
                waiting.forEach { it.onValidReceipt(purchase) }
            }

            override fun onInvalidReceipt(purchase: GooglePurchase, errorCode: Int, errorMessage: String) {
                purchase.validationRetryCount =
                    retryHelper.getCurrentRetryCount(purchase.id)
                val waiting = stopTasksForPurchase(purchase)
                purchasesTelemetry.sendRVErrorMetric(purchase.id, errorMessage)
                removeUnverifiedPurchase(purchase)
                waiting.forEach { it.onInvalidReceipt(purchase, errorCode, errorMessage) }
            }

            // Unlike the other two outcomes, this path sends no telemetry and leaves the purchase
            // in the unverified list.
            override fun onException(exception: Exception) {
                purchase.validationRetryCount =
                    retryHelper.getCurrentRetryCount(purchase.id)
                stopTasksForPurchase(purchase).forEach { it.onException(exception) }
            }
        }
        // The wait is reset once per verifyReceipt call; retries call verifyReceiptAttempt
        // directly and skip this reset.
        retryHelper.resetWaitTime(purchase.id)
        verifyReceiptAttempt(purchase, validatorListener)
    }

    /**
     * Runs for the first attempt and for each retry. It re-adds the purchase to the unverified
     * list, which does nothing if the same JSON is already there, and builds a fresh body, so the
     * payload and player id are requested again on every attempt.
     */
    private fun verifyReceiptAttempt(purchase: GooglePurchase, listener: ReceiptValidatorListener) {
        Logger.log(this, "Verifying purchase: %s", purchase)
        purchasesTelemetry.prepareRVMetric(purchase.id)
        addUnverifiedPurchase(purchase)

        val data = SyncData()
        startTaskForPurchase(
            purchase,
            ValidateReceiptTask(
                server,
                "$serverAddress$SERVER_ADDRESS_SUFFIX",
                enabledServices,
                createVerificationBody(purchase),
                purchase,
                data,
                listener,
                ::retryVerifyReceipt,
            )
        )
    }

    /**
     * An empty payload is sent as null; the player id comes from whichever provider was set last.
     */
    private fun createVerificationBody(purchase: GooglePurchase): ReceiptVerifierBody {
        return ReceiptVerifierBody(
            developerPayload = purchase.developerPayload,
            itemType = purchase.itemType,
            orderId = purchase.orderId,
            originalJson = purchase.originalJson,
            packageName = purchase.packageName,
            signature = purchase.signature,
            sku = purchase.sku,
            token = purchase.token,
            currencyCode = purchase.currencyCode,
            idfm = "",
            conversionType = fiu,
            adId = adId,
            device = deviceModel,
            payload = payloadBuilder.onPayloadRequested()?.takeIf { it.isNotEmpty() },
            verifiedPlayerId = customPlayerIdProvider?.onCustomPlayerIdRequested()
        )
    }

    @Synchronized
    private fun startTaskForPurchase(purchase: GooglePurchase, task: ValidateReceiptTask) {
        // Replaces any earlier task for this purchase without cancelling it.
        activeTasks[purchase] = task
        task.startTask()
    }

    /**
     * Returns the listeners that wait for the purchase's outcome.
     */
    @Synchronized
    private fun stopTasksForPurchase(purchase: GooglePurchase): List<ReceiptValidatorListener> {
        // Runs under the same lock as the registration in verifyReceipt, so a call arriving after
        // this starts a fresh check instead of joining one that has already finished.
        activeTasks.remove(purchase)?.cancelTask()
        return listeners.remove(purchase).orEmpty()
    }

    /**
     * Given to each ValidateReceiptTask as its retry callback. Each retry request is counted once
     * in three telemetry metrics before RetryHelper takes over.
     */
    internal fun retryVerifyReceipt(retryInfo: ValidateReceiptTask.RetryInfo) {
        purchasesTelemetry.sendRVErrorMetric(retryInfo.purchase.id, retryInfo.errorMessage)
        purchasesTelemetry.increasePurchaseFlowMetricRetries(retryInfo.purchase.sku)
        purchasesTelemetry.increaseRVMetricRetries(retryInfo.purchase.id)

        // The first block runs a new attempt with the same wrapping listener. The second reports
        // the last error message as an exception through that listener, which ends the check and
        // releases the waiting callers.
        retryHelper.retry(
            retryInfo.purchase.id,
            {
                verifyReceiptAttempt(retryInfo.purchase, retryInfo.listener)
            },
            {
                retryInfo.listener.onException(Exception(retryInfo.errorMessage))
            }
        )

        Logger.log(
            this::class.java,
            "Scheduling validation retry within %d seconds",
            retryHelper.getRetryIntervalFromCount(retryInfo.purchase.id)
        )
    }

    @Synchronized
    private fun addUnverifiedPurchase(purchase: GooglePurchase) {
        try {
            // Entries are compared as whole serialized strings, so a purchase whose mapped fields
            // differ from the stored entry is added again as a separate entry.
            val jsonArray = JSONArray(sharedPrefs.getString(SHARED_PREFS_UNVERIFIED_KEY, "[]"))
            val purchaseJson = PurchaseMapper.mapToString(purchase)
            for (i in 0 until jsonArray.length()) {
                if (jsonArray.getString(i) == purchaseJson) {
                    return
                }
            }
            jsonArray.put(purchaseJson)
            sharedPrefs.edit().putString(SHARED_PREFS_UNVERIFIED_KEY, jsonArray.toString()).apply()
        } catch (exception: Exception) {
            Logger.warn(this, exception)
        }
    }

    @Synchronized
    private fun removeUnverifiedPurchase(purchase: GooglePurchase) {
        try {
            // Rebuilds the array without every entry equal to this purchase's JSON; any parse or
            // mapping error is only logged, and the stored list stays unchanged.
            val jsonArray = JSONArray(sharedPrefs.getString(SHARED_PREFS_UNVERIFIED_KEY, "[]"))
            val newJsonArray = JSONArray()
            val purchaseJson = PurchaseMapper.mapToString(purchase)
            for (i in 0 until jsonArray.length()) {
                val json = jsonArray.getString(i)
                if (json != purchaseJson) {
                    newJsonArray.put(json)
                }
            }
            sharedPrefs.edit().putString(SHARED_PREFS_UNVERIFIED_KEY, newJsonArray.toString()).apply()
        } catch (exception: Exception) {
            Logger.warn(this, exception)
        }
    }

    @Synchronized
    private fun addVerifiedPurchase(purchase: GooglePurchase) {
        // Duplicates are found by token alone, so a second verification of the same token leaves
        // the stored list as it was.
        val purchases = getVerifiedPurchases()
        for (p in purchases) {
            if (p.token == purchase.token) {
                return
            }
        }
        saveVerifiedPurchases(purchases + purchase)
    }

    /**
     * Clears only the verified list; the unverified list is kept.
     */
    fun removeAllPurchases() {
        saveVerifiedPurchases(emptyList())
    }

    @Synchronized
    private fun saveVerifiedPurchases(purchases: List<GooglePurchase>) {
        try {
            val jsonArray = JSONArray()
            for (purchase in purchases) {
                jsonArray.put(PurchaseMapper.mapToString(purchase))
            }
            sharedPrefs.edit().putString(SHARED_PREFS_VERIFIED_KEY, jsonArray.toString()).apply()
        } catch (exception: Exception) {
            Logger.warn(this, exception)
        }
    }

    fun setCustomPlayerIdProvider(customPlayerIdProvider: CustomPlayerIdProvider?) {
        // Nulls become CustomPlayerIdProvider.EMPTY, so createVerificationBody always asks some
        // provider for the player id.
        this.customPlayerIdProvider = customPlayerIdProvider ?: CustomPlayerIdProvider.EMPTY
    }

    interface ReceiptValidatorListener {
        fun onValidReceipt(purchase: GooglePurchase)
        fun onInvalidReceipt(purchase: GooglePurchase, errorCode: Int, errorMessage: String)
        fun onException(exception: Exception)
    }

    companion object {
        private const val SHARED_PREFS_VERIFIED_KEY = "vr"
        private const val SHARED_PREFS_UNVERIFIED_KEY = "pr"
        private const val SERVER_ADDRESS_SUFFIX = "/v4/receipts/google"
    }

    init {
        // Property initializers and init blocks run in the order written, so this call comes after
        // customPlayerIdProvider is set to null and overrides it with the constructor's provider
        // or EMPTY.
        setCustomPlayerIdProvider(playerIdProvider)
    }
}
