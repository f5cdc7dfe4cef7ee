package com.eldatec.libs.billing

import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.beltatia.platform.services.analytics.AnalyticsManager
import com.eldatec.libs.core.Logger

/**
 * This class implements the analytics part of the base billing library. It uses an
 * [AnalyticsManager] in order to log events and will save and load the custom parameters to be
 * used in the analytics events using the given [sharedPrefs].
 * The generated analytics events will contain the label "[TFG_STORE_KIT] " before their event names.
 */
internal class BillingAnalytics(
  private val analyticsManager: AnalyticsManager,
  private val sharedPrefs: SharedPreferences
) {

  private var currency: String? = null
  private var source: String? = null
  private var customParams = mutableMapOf<String, Map<String, String>>()
  private var consumableCustomParams = mutableMapOf<String, Map<String, String>>()
  private val gson = Gson()

  init {
    loadParams()
  }

  /**
   * Informs if currency code was set.
   *
   * @return If set a currency code, it will be true, false otherwise.
   */
  fun isCurrencySet() = !currency.isNullOrEmpty()

  /**
   * Sets the currency code to be used on the trackings.
   *
   * @param currency current currency code.
   */
  fun setCurrency(currency: String) {
    Logger.log(this, "Setting currency code to: $currency")
    this.currency = currency
  }

  // Events

  fun onInitializationFailed(errorCode: String, errorMessage: String) {
    val params = mapOf("errorCode" to errorCode, "errorMessage" to errorMessage)
    analyticsManager.sendEvent(EVENT_00_INITIALIZATION_FAILED, params)
  }

  fun onProductQueryFailed(errorCode: String, errorMessage: String) {
    val params = mapOf("errorCode" to errorCode, "errorMessage" to errorMessage)
    analyticsManager.sendEvent(EVENT_00_PRODUCT_QUERY_FAILED, params)
  }

  fun onPurchaseInitiated(productId: String, source: String?, customParams: Map<String, String>) {
    // The source is kept on the instance, so later events such as acknowledge and consume report
    // the source of the most recently initiated purchase, whichever product they refer to.
    this.source = source
    val params = createParams(mapOf("productId" to productId, "source" to source), customParams)
    // The stored map is the full event params, not only the caller's custom params, so the product
    // id, source and currency set here carry over into later events for this product.
    setCustomParams(productId, params)
    analyticsManager.sendEvent(EVENT_01_BUY_PRODUCT, params)
  }

  fun onPurchaseSucceeded(productId: String, transactionId: String, transactionTimestamp: Long, transactionState: String?) {
    val eventParams = mapOf(
      "productId" to productId,
      "transaction_id" to transactionId,
      "transaction_date" to (transactionTimestamp / 1000).toString(),
      "transaction_state" to transactionState
    )
    // Custom params saved at purchase start are merged in, and the merged map is stored again, so
    // later events for this product carry the transaction fields too.
    val params = createParams(eventParams, customParams[productId] ?: emptyMap())
    setCustomParams(productId, params)
    analyticsManager.sendEvent(EVENT_02_PAYMENT_OK, params)
  }

  fun onPurchaseFailed_AlreadyProcessing(productId: String?, source: String?) {
    val eventParams = mapOf("productId" to productId, "source" to source)
    val params = createParams(eventParams, customParams[productId] ?: emptyMap())
    analyticsManager.sendEvent(EVENT_01_ALREADY_PROCESSING, params)
  }

  fun onPurchaseFailed_ProductNotFound(productId: String?, source: String?) {
    val eventParams = mapOf("productId" to productId, "source" to source)
    val params = createParams(eventParams, customParams[productId] ?: emptyMap())
    analyticsManager.sendEvent(EVENT_01_PRODUCT_NOT_LOADED, params)
  }

  fun onPurchaseFailed_UserCanceled(productId: String?) {
    val eventParams = mapOf("productId" to productId)
    val params = createParams(eventParams, customParams[productId] ?: emptyMap())
    analyticsManager.sendEvent(EVENT_01_CANCEL_PRODUCT, params)
  }

  fun onPurchaseFailedItemUnavailable(productId: String) {
    val eventParams = mapOf("productId" to productId)
    val params = createParams(eventParams, customParams[productId] ?: emptyMap())
    analyticsManager.sendEvent(EVENT_01_ITEM_UNAVAILABLE, params)
  }

  fun onPurchaseFailed_GeneralIssue(productId: String?, errorCode: Int, errorMessage: String?) {
    val eventParams = mapOf("productId" to productId, "errorCode" to errorCode.toString(), "error" to errorMessage)
    val params = createParams(eventParams, customParams[productId] ?: emptyMap())
    analyticsManager.sendEvent(EVENT_02_PAYMENT_FAILED, params)
  }

  fun onRestorePurchasesRequested() {
    val params = createParams(emptyMap())
    analyticsManager.sendEvent(EVENT_02_RESTORE_REQUESTED, params)
  }

  fun onRestorePurchasesSucceeded() {
    val params = createParams(emptyMap())
    analyticsManager.sendEvent(EVENT_02_RESTORE_COMPLETED, params)
  }

  fun onRestorePurchasesFailed(errorCode: Int, errorMessage: String?) {
    val params = createParams(mapOf("errorCode" to errorCode.toString(), "error" to errorMessage))
    analyticsManager.sendEvent(EVENT_02_RESTORE_FAILED, params)
  }

  fun onReceiptValidationSucceeded(productId: String, transactionId: String?) {
    val eventParams = mapOf("productId" to productId, "transaction_id" to (transactionId))
    val params = createParams(eventParams, customParams[productId] ?: emptyMap())
    // The product id is appended to the event name, for example "..._ReceiptValidated_gems_100",
    // so each product gets its own event.
    analyticsManager.sendEvent(EVENT_03_RECEIPT_VALIDATED + "_" + productId, params)
  }

  fun onReceiptValidationDenied(productId: String?, transactionId: String?) {
    val eventParams = mapOf("productId" to productId, "transaction_id" to (transactionId))
    val params = createParams(eventParams, customParams[productId] ?: emptyMap())
    analyticsManager.sendEvent(EVENT_03_NOT_VALIDATED, params)
  }

  fun onReceiptValidationFailed(productId: String, errorMessage: String?) {
    val eventParams = mapOf("error" to errorMessage)
    val params = createParams(eventParams, customParams[productId] ?: emptyMap())
    analyticsManager.sendEvent(EVENT_03_FAILED_TO_VALIDATE, params)
  }

  fun onPurchaseAcknowledged(productId: String) {
    val eventParams = mapOf("productId" to productId, "source" to source)
    val params = createParams(eventParams, customParams[productId] ?: emptyMap())
    analyticsManager.sendEvent(EVENT_04_PURCHASE_ACKNOWLEDGED, params)

    // The params move to the consumable map before being cleared, so consume events that arrive
    // after acknowledgement still carry the purchase's custom params.
    consumableCustomParams[productId] = customParams[productId] ?: emptyMap()
    // clearCustomParams saves both maps, which also persists the consumable entry written on the
    // line above.
    clearCustomParams(productId)
  }

  fun onPurchaseAcknowledgedFailed(productId: String, errorCode: Int, errorMessage: String) {
    val eventParams = mapOf("productId" to productId, "errorCode" to errorCode.toString(), "error" to errorMessage)
    val params = createParams(eventParams, customParams[productId] ?: emptyMap())
    analyticsManager.sendEvent(EVENT_04_FAILED_TO_ACKNOWLEDGE, params)
  }

  fun onPurchaseFlowCompleted(productId: String, transactionId: String?) {
    val eventParams = mapOf("productId" to productId, "transaction_id" to transactionId, "source" to source)
    val params = createParams(eventParams, customParams[productId] ?: emptyMap())
    analyticsManager.sendEvent(EVENT_04_TRANSACTION_FINISHED_OK + "_" + productId, params)
  }

  fun onPurchaseRestored(productId: String, transactionId: String?) {
    val eventParams = mapOf("productId" to productId, "transaction_id" to transactionId)
    val params = createParams(eventParams, customParams[productId] ?: emptyMap())
    analyticsManager.sendEvent(EVENT_04_TRANSACTION_RESTORED, params)
    // A restored purchase never reaches acknowledge here, so its params are dropped directly, with
    // no consumable copy.
    clearCustomParams(productId)
  }

  fun onConsumeRequested(productId: String?) {
    val eventParams = mapOf("productId" to productId, "source" to source)
    val params = createParams(eventParams, consumableCustomParams[productId] ?: emptyMap())
    analyticsManager.sendEvent(EVENT_05_CONSUME_REQUESTED, params)
  }

  fun onConsumeSucceeded(productId: String?) {
    val eventParams = mapOf("productId" to productId, "source" to source)
    val params = createParams(eventParams, consumableCustomParams[productId] ?: emptyMap())
    analyticsManager.sendEvent(EVENT_05_CONSUME_SUCCEEDED, params)

    // Consumable params are dropped only on success; after a failed consume they stay, so a retry
    // keeps its params.
    consumableCustomParams.remove(productId)
    saveParams()
  }

  fun onConsumeFailed(productId: String?, error: String?) {
    val eventParams = mapOf("productId" to productId, "source" to source, "error" to error)
    val params = createParams(eventParams, consumableCustomParams[productId] ?: emptyMap())
    analyticsManager.sendEvent(EVENT_05_CONSUME_FAILED, params)
  }

  // Private functions

  private fun createParams(eventParams: Map<String, String?>, customParams: Map<String, String> = mapOf()): Map<String, String> {
    // An empty currency counts as unset, so no "currency" key is sent in that case.
    val currencyParam = if (isCurrencySet()) mapOf("currency" to currency) else mapOf()
    // Later maps win on key clashes: custom params override event params, which override currency.
    // For example, a custom "source" replaces the event's "source".
    val allParams = currencyParam + eventParams + customParams
    // Missing values are sent as empty strings
    return mutableMapOf<String, String>().apply {
      // Null values become "", so every key is present with a non-null value, for example
      // errorMessage = null gives "error" = "".
      allParams.forEach { (key, value) -> put(key, value ?: "") }
    }
  }

  private fun saveParams() {
    // Snapshots are taken so the maps written to storage are not the live mutable maps.
    val custom = customParams.toMap()
    val consumable = consumableCustomParams.toMap()

    sharedPrefs.edit {
      putString(KEY_ANALYTICS_PARAMS, gson.toJson(custom))
      putString(KEY_ANALYTICS_PARAMS_CONSUMABLE, gson.toJson(consumable))
    }
  }

  /**
   * Runs from init, before any event, so params saved in an earlier run are available across app
   * restarts.
   */
  private fun loadParams() {
    try {
      val typeToken = object : TypeToken<Map<String, Map<String, String>>>() {}.type
      // With no stored value, the default "" makes Gson return null, and the elvis falls back to
      // an empty map.
      customParams = gson.fromJson(sharedPrefs.getString(KEY_ANALYTICS_PARAMS, ""), typeToken)
        ?: mutableMapOf()
      consumableCustomParams =
        gson.fromJson(sharedPrefs.getString(KEY_ANALYTICS_PARAMS_CONSUMABLE, ""), typeToken)
          ?: mutableMapOf()
    } catch (_: JsonSyntaxException) {
      // Unreadable stored JSON is replaced with empty maps, and those empty maps are written back
      // so the next load succeeds.
      customParams = mutableMapOf()
      consumableCustomParams = mutableMapOf()
      saveParams()
    }
  }

  private fun setCustomParams(productId: String, customParams: Map<String, String>) {
    this.customParams[productId] = customParams
    saveParams()
  }

  private fun clearCustomParams(productId: String) {
    this.customParams.remove(productId)
    saveParams()
  }

  companion object {
    private const val PREFIX = "[TFG_STORE_KIT] "

    /* All events below */

    /* Initialization and query exceptions (00_Exception-related) */

    private const val EVENT_00_INITIALIZATION_FAILED = "${PREFIX}IAP_00_InitializationFailed"
    private const val EVENT_00_PRODUCT_QUERY_FAILED = "${PREFIX}IAP_00_ProductQueryFailed"

    /* Start (01_Start-purchase) */

    /**
     * A purchase was requested while another one is being processed.
     */
    private const val EVENT_01_ALREADY_PROCESSING = "${PREFIX}IAP_01_AlreadyProcessing"

    /**
     * The product is not loaded or not found
     */
    private const val EVENT_01_PRODUCT_NOT_LOADED = "${PREFIX}IAP_01_ProductNotLoaded"

    /**
     * The user canceled the purchase.
     */
    private const val EVENT_01_CANCEL_PRODUCT = "${PREFIX}IAP_01_CancelProduct"

    /**
     * Item not available
     */
    private const val EVENT_01_ITEM_UNAVAILABLE = "${PREFIX}IAP_01_ItemUnavailable"

    /**
     * A purchase was initiated, regardless of whether it failed or not.
     */
    private const val EVENT_01_BUY_PRODUCT = "${PREFIX}IAP_01_BuyProduct"

    /* Transaction (02_Transaction) */
    /**
     * The user bought a product.
     */
    private const val EVENT_02_PAYMENT_OK = "${PREFIX}IAP_02_PaymentOK"

    /**
     * Payment failed.
     */
    private const val EVENT_02_PAYMENT_FAILED = "${PREFIX}IAP_02_PaymentFailed"

    /**
     * Called to indicate that we're about to ask the store to restore purchases.
     */
    private const val EVENT_02_RESTORE_REQUESTED = "${PREFIX}IAP_02_RestoreRequested"

    /**
     * Called to indicate that the restore purchases request has completed successfully.
     */
    private const val EVENT_02_RESTORE_COMPLETED = "${PREFIX}IAP_02_RestoreCompleted"

    /**
     * Called to indicate that the restore purchases request has failed.
     */
    private const val EVENT_02_RESTORE_FAILED = "${PREFIX}IAP_02_RestoreFailed"

    /* Post transaction (03_Validate-receipt) */
    /**
     * The receipt was validated.
     *
     * The product id is appended to the event name, so each product gets its own event.
     */
    private const val EVENT_03_RECEIPT_VALIDATED = "${PREFIX}IAP_03_ReceiptValidated"

    /**
     * The receipt was rejected and the purchase is denied.
     */
    private const val EVENT_03_NOT_VALIDATED = "${PREFIX}IAP_03_ReceiptNotValidated"

    /**
     * Something went wrong while validating the receipt.
     */
    private const val EVENT_03_FAILED_TO_VALIDATE = "${PREFIX}IAP_03_FailedToValidate"

    /**
     * Purchase has been acknowledged successfully.
     */
    private const val EVENT_04_PURCHASE_ACKNOWLEDGED = "${PREFIX}IAP_04_PurchaseAcknowledged"

    /**
     * Purchase has not been acknowledged successfully.
     */
    private const val EVENT_04_FAILED_TO_ACKNOWLEDGE = "${PREFIX}IAP_04_FailedToAcknowledge"

    /**
     * Transaction finished successfully.
     *
     * The product id is appended to the event name, so each product gets its own event.
     */
    private const val EVENT_04_TRANSACTION_FINISHED_OK = "${PREFIX}IAP_04_TransactionFinishedOK"

    /**
     * Transaction restored successfully.
     */
    private const val EVENT_04_TRANSACTION_RESTORED = "${PREFIX}IAP_04_TransactionRestored"

    /* Consume (05_Consume) */
    /**
     * This represents that we're trying to consume the SKU.
     */
    private const val EVENT_05_CONSUME_REQUESTED = "${PREFIX}IAP_05_ConsumeRequested"

    /**
     * Use this event to indicate the SKU has been successfully consumed.
     */
    private const val EVENT_05_CONSUME_SUCCEEDED = "${PREFIX}IAP_05_ConsumeSucceeded"

    /**
     * Use this event to indicate that the SKU has not been successfully consumed.
     */
    private const val EVENT_05_CONSUME_FAILED = "${PREFIX}IAP_05_ConsumeFailed"

    /**
     * These keys hold per-product params as JSON maps of productId to a map of params; renaming
     * them drops params saved before the change.
     */
    private const val KEY_ANALYTICS_PARAMS = "iap_analytics_by_product_id_key"
    private const val KEY_ANALYTICS_PARAMS_CONSUMABLE = "iap_analytics_by_product_id_key_consumables"
  }

}
