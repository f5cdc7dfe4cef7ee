/*
 * Verifies Google purchases with a remote server and remembers the verified ones. verifyReceipt
 * registers each caller under its purchase, and only the first caller for a purchase starts a
 * ValidateReceiptTask with a wrapper listener. On any result the wrapper calls
 * stopTaskForPurchase, which cancels the task and hands back every waiting caller; a valid result
 * is saved before they are told. The task is given retryVerifyReceipt, which schedules new
 * attempts, and all attempts of one check share a SyncData. stopVerifier ends this for good, while
 * the saved list stays readable and editable.
 */
package com.eldatec.libs.billing.google.verifier

import android.content.Context
import com.eldatec.libs.billing.CustomPlayerIdProvider
import com.eldatec.libs.billing.PayloadBuilder
import com.eldatec.libs.billing.google.PurchaseCompat
import com.eldatec.libs.billing.google.PurchaseMapper
import com.eldatec.libs.core.Logger
import org.json.JSONArray
import org.json.JSONException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Sends Google purchases to the receipt verifier server and keeps the ones it verified in its own
 * preferences file. The server address is read from the "receipts.verifier.url" system property.
 */
internal class ReceiptVerifier(
    context: Context,
    private val server: ReceiptVerifierServer,
    private val fiu: String,
    private val deviceModel: String,
    @Suppress("UNUSED_PARAMETER") debug: Boolean,
    private var adId: String?,
    playerIdProvider: CustomPlayerIdProvider?
) {
    private val sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Read once per instance, at construction; the default makes the !! hold when the property is
     * unset.
     */
    private val serverAddress: String = System.getProperty(SERVER_ADDRESS_PROPERTY, DEFAULT_SERVER_ADDRESS)!!
    private val retryExecutor = Executors.newSingleThreadScheduledExecutor()

    private val activeTasks = mutableMapOf<PurchaseCompat, ValidateReceiptTask>()

    /**
     * Keyed by purchase, so a second verifyReceipt for a purchase already being verified starts no
     * check of its own and gets that check's outcome.
     */
    private val listeners = mutableMapOf<PurchaseCompat, MutableList<ReceiptValidatorListener>>()
    private var payloadBuilder: PayloadBuilder? = null
    private var customPlayerIdProvider: CustomPlayerIdProvider = CustomPlayerIdProvider.EMPTY
    private var stopped = false

    init {
        setCustomPlayerIdProvider(playerIdProvider)
    }

    fun verifyReceipt(purchase: PurchaseCompat, listener: ReceiptValidatorListener) {
        // Checking and registering under one lock means two callers for the same purchase cannot
        // both start a check.
        synchronized(this) {
            // Once stopped, the listener is dropped and gets no callback.
            if (stopped) return
            listeners[purchase]?.let { it += listener; return }
            listeners[purchase] = mutableListOf(listener)
        }
        val validatorListener = object : ReceiptValidatorListener {
            override fun onValidReceipt(purchase: PurchaseCompat) {
                // Saving comes before the callbacks, so a listener that reads getVerifiedPurchases
                // already finds the purchase.
                addVerifiedPurchase(purchase)
                stopTaskForPurchase(purchase).forEach { it.onValidReceipt(purchase) }
            }

            override fun onInvalidReceipt(purchase: PurchaseCompat) {
                stopTaskForPurchase(purchase).forEach { it.onInvalidReceipt(purchase) }
            }

            override fun onException(e: Exception) {
                stopTaskForPurchase(purchase).forEach { it.onException(e) }
            }
        }
        // A new SyncData per check restarts the fail count and the retry wait.
        verifyReceiptAttempt(purchase, validatorListener, SyncData())
    }

    @Synchronized
    private fun verifyReceiptAttempt(purchase: PurchaseCompat, listener: ReceiptValidatorListener, sync: SyncData) {
        // Checked again here because stopVerifier can run between verifyReceipt's lock and this
        // call, or while a retry is starting.
        if (stopped) return
        Logger.log(this, "Verifying purchase: %s", purchase.productId)
        // The body is built anew for each attempt, so a payload, ad id or player id set in between
        // is sent on the next try.
        val task = ValidateReceiptTask(server, "$serverAddress$SERVER_ADDRESS_SUFFIX",
            createVerificationBody(purchase), purchase, sync, listener, ::retryVerifyReceipt)
        activeTasks[purchase] = task
        task.startTask()
    }

    /**
     * Tries again after sync.secondsToRetry seconds, doubling the wait each time; after
     * MAX_FAIL_COUNT failed attempts the listener gets an exception.
     */
    @Synchronized
    private fun retryVerifyReceipt(retryInfo: ValidateReceiptTask.RetryInfo) {
        val sync = retryInfo.sync
        if (stopped || sync.finished) return
        // Worked case, with a first wait of s seconds: failures one to four schedule attempts
        // after s, 2s, 4s and 8s, and the fifth reports the exception and sets finished, so later
        // failures of that check are ignored.
        sync.failCount++
        if (sync.failCount >= MAX_FAIL_COUNT) {
            sync.finished = true
            retryInfo.listener.onException(Exception("Receipt verification failed ${sync.failCount} times"))
            return
        }
        Logger.log(this, "Scheduling validation retry within %d seconds", sync.secondsToRetry)
        retryExecutor.schedule({
            verifyReceiptAttempt(retryInfo.purchase, retryInfo.listener, sync)
        }, sync.secondsToRetry.toLong(), TimeUnit.SECONDS)
        // Doubled after scheduling, so the attempt just scheduled still waits the old value.
        sync.secondsToRetry *= 2
    }

    private fun createVerificationBody(purchase: PurchaseCompat): ReceiptVerifierBody {
        return ReceiptVerifierBody(
            developerPayload = purchase.developerPayload,
            itemType = purchase.itemType,
            orderId = purchase.orderId,
            originalJson = purchase.originalJson,
            packageName = purchase.packageName,
            signature = purchase.signature,
            sku = purchase.productId,
            token = purchase.token,
            currencyCode = purchase.currencyCode,
            idfm = "",
            conversionType = fiu,
            adId = adId,
            device = deviceModel,
            payload = payloadBuilder?.onPayloadRequested()?.takeIf { it.isNotEmpty() },
            verifiedPlayerId = customPlayerIdProvider.onCustomPlayerIdRequested()
        )
    }

    /**
     * Returns the listeners that wait for the purchase's outcome.
     */
    @Synchronized
    private fun stopTaskForPurchase(purchase: PurchaseCompat): List<ReceiptValidatorListener> {
        // Removing the listeners means a second result for the same purchase finds no one to tell.
        activeTasks.remove(purchase)?.cancelTask()
        return listeners.remove(purchase).orEmpty()
    }

    /**
     * Cancels every running verification and schedules no more retries.
     */
    @Synchronized
    fun stopVerifier() {
        stopped = true
        activeTasks.values.forEach { it.cancelTask() }
        activeTasks.clear()
        // shutdownNow drops retries still waiting, and a shut-down executor cannot be restarted,
        // so the verifier stays stopped for good.
        retryExecutor.shutdownNow()
    }

    @Synchronized
    fun getVerifiedPurchases(): List<PurchaseCompat> {
        return try {
            // Nothing saved reads as "[]", an empty list. Entries PurchaseMapper cannot map are
            // skipped, and malformed JSON gives an empty list after a warning.
            val jsonArray = JSONArray(sharedPrefs.getString(SHARED_PREFS_VERIFIED_KEY, "[]"))
            (0 until jsonArray.length()).mapNotNull { PurchaseMapper.mapFromString(jsonArray.getString(it)) }
        } catch (exception: JSONException) {
            Logger.warn(this, exception)
            listOf()
        }
    }

    @Synchronized
    private fun addVerifiedPurchase(purchase: PurchaseCompat) {
        // Read, check and write run under one lock, so two valid results for one token store it
        // once.
        val purchases = getVerifiedPurchases()
        // Verified purchases are told apart by token.
        if (purchases.none { it.token == purchase.token }) {
            saveVerifiedPurchases(purchases + purchase)
        }
    }

    @Synchronized
    fun removeVerifiedPurchase(purchase: PurchaseCompat) {
        saveVerifiedPurchases(getVerifiedPurchases().filter { it.token != purchase.token })
    }

    @Synchronized
    fun removeAllSubscriptions() {
        saveVerifiedPurchases(getVerifiedPurchases().filter { !it.isSubscription })
    }

    fun removeAllPurchases() {
        saveVerifiedPurchases(emptyList())
    }

    @Synchronized
    private fun saveVerifiedPurchases(purchases: List<PurchaseCompat>) {
        val jsonArray = JSONArray()
        purchases.forEach { jsonArray.put(PurchaseMapper.mapToString(it)) }
        // apply updates the in-memory preferences at once and writes the file in the background,
        // so the next read sees the new list.
        sharedPrefs.edit().putString(SHARED_PREFS_VERIFIED_KEY, jsonArray.toString()).apply()
    }

    fun setPayloadBuilder(payloadBuilder: PayloadBuilder?) {
        this.payloadBuilder = payloadBuilder
    }

    fun setCustomPlayerIdProvider(customPlayerIdProvider: CustomPlayerIdProvider?) {
        // A null provider becomes EMPTY, so the request body can always ask it for a player id.
        this.customPlayerIdProvider = customPlayerIdProvider ?: CustomPlayerIdProvider.EMPTY
    }

    fun setAdId(adId: String?) {
        this.adId = adId
    }

    interface ReceiptValidatorListener {
        fun onValidReceipt(purchase: PurchaseCompat)
        fun onInvalidReceipt(purchase: PurchaseCompat)
        fun onException(e: Exception)
    }

    companion object {
        private const val SHARED_PREFS_NAME = "com.eldatec.libs.billing.verifier"
        private const val SHARED_PREFS_VERIFIED_KEY = "vr"
        private const val SERVER_ADDRESS_PROPERTY = "receipts.verifier.url"
        private const val DEFAULT_SERVER_ADDRESS = "https://receipts-verifier.example"
        private const val SERVER_ADDRESS_SUFFIX = "/v4/receipts/google"
        private const val MAX_FAIL_COUNT = 5
    }
}
