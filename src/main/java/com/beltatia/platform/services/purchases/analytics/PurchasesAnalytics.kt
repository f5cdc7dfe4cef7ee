/*
 * The flows map is loaded from shared preferences in init, and each setFlow or clearFlow writes
 * the whole map back as JSON. send merges the sku's flow fields, or only the sku when no flow
 * exists, with each event's own parameters. Restore events take a different path: they go straight
 * to the analytics manager with RestoreFlowAnalyticsData, built either from restoreFlowId or from
 * the sku's purchase flow when the product is already owned.
 */
package com.beltatia.platform.services.purchases.analytics

import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.analytics.IAnalyticsManager
import com.beltatia.platform.services.purchases.ProductsRetriever
import com.beltatia.platform.services.purchases.Purchase
import java.util.UUID

/**
 * Sends the purchase events. Each purchase opens a flow for its sku (a flow id, the purchase
 * location, the product's price and currency) that the later events of that sku carry; flows are
 * kept in the shared preferences, so a purchase finished after a restart still reports its flow.
 * A restore opens its own flow id, shared by the events of every restored purchase.
 */
class PurchasesAnalytics(
    private val sharedPreferences: SharedPreferences,
    private val analyticsManager: IAnalyticsManager,
    private val gson: Gson
) {
    /**
     * Gives price and currency of the products; set by the factory once the store's products
     * manager is chosen.
     */
    var productsRetriever: ProductsRetriever? = null

    /**
     * Maps a sku to its flow fields; loadFlows replaces the whole map, and only the synchronized
     * setFlow and clearFlow change it.
     */
    private var flows: MutableMap<String, Map<String, String>> = mutableMapOf()
    /**
     * Random from construction, so restore events sent before any onRestoreRequested still carry
     * an id.
     */
    private var restoreFlowId: String = UUID.randomUUID().toString()

    init {
        // Runs before any event is sent, so flows saved in an earlier run are available.
        loadFlows()
    }

    // Purchase flow

    fun onPurchaseStarted(sku: String, purchaseLocation: String, storeProvider: String, gameProductId: String?) {
        // Null when no retriever is set or the product is not loaded, and then price and currency
        // are empty strings.
        val product = productsRetriever?.getProductInfo(sku)
        // Replaces any earlier flow of this sku, so starting the purchase again gives a new flow
        // id; the price is micros divided by a million, for example 1,990,000 gives "1.99".
        setFlow(sku, mapOf(
            "purchasesFlowId" to UUID.randomUUID().toString(),
            "sku" to sku,
            "purchaseLocation" to purchaseLocation,
            "storeProvider" to storeProvider,
            "gameProductId" to (gameProductId ?: ""),
            "price" to (product?.microsPrice?.div(1E6)?.toString() ?: ""),
            "localCurrency" to (product?.currencyCode ?: "")
        ))
        // Sent after setFlow, so the started event carries the new flow.
        send(PURCHASE_STARTED, sku)
    }

    fun onProductNotLoaded(sku: String) {
        send(PRODUCT_NOT_LOADED, sku)
    }

    fun onPurchaseCanceled(sku: String) {
        send(PURCHASE_CANCELED, sku)
    }

    fun onPaymentFailed(sku: String, errorCode: Int, errorMessage: String) {
        send(PAYMENT_FAILED, sku, errorParams(errorCode, errorMessage))
    }

    /**
     * A restore's data, when given, adds the restore flow's fields to the event.
     */
    fun onPaymentSucceeded(
        sku: String,
        transactionId: String,
        transactionDate: Long,
        storeProvider: String,
        purchasesFlowAnalyticsData: RestoreFlowAnalyticsData?
    ) {
        // On a key clash the restore data wins over these three fields, and both win over the
        // flow's fields.
        send(PAYMENT_SUCCEEDED, sku, mapOf(
            "transactionId" to transactionId,
            "transactionDate" to transactionDate.toString(),
            "storeProvider" to storeProvider
        ) + (purchasesFlowAnalyticsData?.toMap() ?: emptyMap()))
    }

    /**
     * A purchase of an owned product goes on as a restore of it, within the same flow.
     */
    fun switchToAlreadyOwnedFlow(sku: String) {
        // Keeps the existing flow fields and adds the flag; without an earlier flow, the new flow
        // holds only isAlreadyOwned.
        setFlow(sku, (flows[sku] ?: emptyMap()) + ("isAlreadyOwned" to "true"))
        send(PURCHASE_ALREADY_OWNED, sku)
    }

    fun onReceiptValidated(purchase: Purchase, retryCount: Int) {
        send(RECEIPT_VALIDATED, purchase.sku, purchaseParams(purchase, retryCount))
    }

    fun onReceiptNotValidated(purchase: Purchase, retryCount: Int, errorCode: Int, errorMessage: String) {
        send(RECEIPT_NOT_VALIDATED, purchase.sku,
            purchaseParams(purchase, retryCount) + errorParams(errorCode, errorMessage))
    }

    fun onFailedToValidate(purchase: Purchase, retryCount: Int, errorCode: Int, errorMessage: String) {
        send(FAILED_TO_VALIDATE, purchase.sku,
            purchaseParams(purchase, retryCount) + errorParams(errorCode, errorMessage))
    }

    fun onPurchaseFailed(sku: String, errorCode: Int, errorMessage: String) {
        send(PURCHASE_FAILED, sku, errorParams(errorCode, errorMessage))
        // The flow is cleared after sending, so this event still carries its fields; later events
        // of the sku carry only the sku.
        clearFlow(sku)
    }

    /**
     * Ends the flow of the sku.
     */
    fun onPurchaseSucceeded(sku: String) {
        send(PURCHASE_SUCCEEDED, sku)
        // As with a failure, the flow is cleared only after this event has carried its fields.
        clearFlow(sku)
    }

    // Consume

    fun onConsumeRequested(sku: String, storeProvider: String, gameProductId: String?) {
        send(CONSUME_REQUESTED, sku, mapOf(
            "storeProvider" to storeProvider,
            "gameProductId" to (gameProductId ?: "")
        ))
    }

    fun onConsumeSucceeded(sku: String) {
        send(CONSUME_SUCCEEDED, sku)
    }

    fun onConsumeFailed(sku: String, errorCode: Int, errorMessage: String) {
        send(CONSUME_FAILED, sku, errorParams(errorCode, errorMessage))
    }

    // Restore flow

    fun onRestoreRequested() {
        // Each restore gets a new id, which every restore event uses until the next request.
        restoreFlowId = UUID.randomUUID().toString()
        analyticsManager.sendEvent(RESTORE_REQUESTED, RestoreFlowAnalyticsData(restoreFlowId).toMap())
    }

    fun onRestoreFailed(errorCode: Int, errorMessage: String) {
        analyticsManager.sendEvent(
            RESTORE_FAILED,
            RestoreFlowAnalyticsData(restoreFlowId).toMap() + errorParams(errorCode, errorMessage)
        )
    }

    fun onRestoreReceiptValidated(purchase: Purchase, retryCount: Int, isAlreadyOwned: Boolean) {
        analyticsManager.sendEvent(RESTORE_RECEIPT_VALIDATED, restoreParams(purchase, retryCount, isAlreadyOwned))
    }

    fun onRestoreSucceeded(purchase: Purchase, retryCount: Int, isAlreadyOwned: Boolean) {
        analyticsManager.sendEvent(RESTORE_SUCCEEDED, restoreParams(purchase, retryCount, isAlreadyOwned))
    }

    fun onRestoreReceiptNotValidated(
        purchase: Purchase,
        retryCount: Int,
        isAlreadyOwned: Boolean,
        errorCode: Int,
        errorMessage: String
    ) {
        analyticsManager.sendEvent(
            RESTORE_RECEIPT_NOT_VALIDATED,
            restoreParams(purchase, retryCount, isAlreadyOwned) + errorParams(errorCode, errorMessage)
        )
    }

    fun onRestoreFailedToValidate(
        purchase: Purchase,
        retryCount: Int,
        isAlreadyOwned: Boolean,
        errorCode: Int,
        errorMessage: String
    ) {
        analyticsManager.sendEvent(
            RESTORE_FAILED_TO_VALIDATE,
            restoreParams(purchase, retryCount, isAlreadyOwned) + errorParams(errorCode, errorMessage)
        )
    }

    // Private functions

    private fun send(event: String, sku: String, params: Map<String, String> = emptyMap()) {
        // The flow's fields come first, so the event's own fields win on a key clash.
        analyticsManager.sendEvent(event, (flows[sku] ?: mapOf("sku" to sku)) + params)
    }

    private fun purchaseParams(purchase: Purchase, retryCount: Int) = mapOf(
        "transactionId" to purchase.orderId,
        "transactionDate" to purchase.purchaseTime.toString(),
        "receiptType" to purchase.receiptType.toString(),
        "eventsFlowRetryCount" to retryCount.toString()
    )

    /**
     * An owned product bought again reports within its purchase flow; a plain restore within the
     * restore flow.
     */
    private fun restoreParams(purchase: Purchase, retryCount: Int, isAlreadyOwned: Boolean): Map<String, String> {
        val flow = flows[purchase.sku]
        val data = if (isAlreadyOwned && flow != null) {
            // Falls back to the restore id when the flow has no purchasesFlowId, for example when
            // it was made by switchToAlreadyOwnedFlow without an earlier start.
            RestoreFlowAnalyticsData(flow["purchasesFlowId"] ?: restoreFlowId, flow["purchaseLocation"] ?: "")
        } else {
            RestoreFlowAnalyticsData(restoreFlowId)
        }
        data.setData(
            purchase.sku,
            purchase.currencyCode,
            purchase.orderId,
            purchase.purchaseTime,
            purchase.receiptType,
            retryCount,
            isAlreadyOwned
        )
        return data.toMap()
    }

    private fun errorParams(errorCode: Int, errorMessage: String) =
        mapOf("errorCode" to errorCode.toString(), "errorMessage" to errorMessage)

    /**
     * The change and the save happen under the instance lock, so two edits cannot interleave their
     * writes.
     */
    @Synchronized
    private fun setFlow(sku: String, params: Map<String, String>) {
        flows[sku] = params
        saveFlows()
    }

    @Synchronized
    private fun clearFlow(sku: String) {
        flows.remove(sku)
        saveFlows()
    }

    private fun saveFlows() {
        // A copy of the whole map is serialized on each change; the androidx edit applies the
        // change without blocking.
        sharedPreferences.edit { putString(KEY_PURCHASE_FLOWS, gson.toJson(flows.toMap())) }
    }

    private fun loadFlows() {
        try {
            // The TypeToken keeps the generic map type, which Gson needs to rebuild the nested
            // maps.
            val type = object : TypeToken<MutableMap<String, Map<String, String>>>() {}.type
            // A null result from Gson starts with an empty map; malformed JSON throws, is logged,
            // and also leaves the map empty.
            flows = gson.fromJson(sharedPreferences.getString(KEY_PURCHASE_FLOWS, ""), type)
                ?: mutableMapOf()
        } catch (e: Exception) {
            Logger.warn(this, e)
            flows = mutableMapOf()
        }
    }

    companion object {
        /**
         * Every event name is this prefix followed by the name, for example
         * "catalog.libs.purchases.PurchaseStarted".
         */
        private const val PREFIX = "catalog.libs.purchases."

        private const val PURCHASE_STARTED = "${PREFIX}PurchaseStarted"
        private const val PRODUCT_NOT_LOADED = "${PREFIX}ProductNotLoaded"
        private const val PURCHASE_CANCELED = "${PREFIX}PurchaseCanceled"
        private const val PAYMENT_FAILED = "${PREFIX}PaymentFailed"
        private const val PAYMENT_SUCCEEDED = "${PREFIX}PaymentSucceeded"
        private const val PURCHASE_ALREADY_OWNED = "${PREFIX}PurchaseAlreadyOwned"
        private const val RECEIPT_VALIDATED = "${PREFIX}ReceiptValidated"
        private const val RECEIPT_NOT_VALIDATED = "${PREFIX}ReceiptNotValidated"
        private const val FAILED_TO_VALIDATE = "${PREFIX}FailedToValidate"
        private const val PURCHASE_FAILED = "${PREFIX}PurchaseFailed"
        private const val PURCHASE_SUCCEEDED = "${PREFIX}PurchaseSucceeded"
        private const val CONSUME_REQUESTED = "${PREFIX}ConsumeRequested"
        private const val CONSUME_SUCCEEDED = "${PREFIX}ConsumeSucceeded"
        private const val CONSUME_FAILED = "${PREFIX}ConsumeFailed"
        private const val RESTORE_REQUESTED = "${PREFIX}RestoreRequested"
        private const val RESTORE_FAILED = "${PREFIX}RestoreFailed"
        private const val RESTORE_RECEIPT_VALIDATED = "${PREFIX}RestoreReceiptValidated"
        private const val RESTORE_SUCCEEDED = "${PREFIX}RestoreSucceeded"
        private const val RESTORE_RECEIPT_NOT_VALIDATED = "${PREFIX}RestoreReceiptNotValidated"
        private const val RESTORE_FAILED_TO_VALIDATE = "${PREFIX}RestoreFailedToValidate"

        private const val KEY_PURCHASE_FLOWS = "purchases_analytics_flows_key"
    }
}
