package com.eldatec.libs.billing

/**
 * Interface used to observe the item purchasing flows and its results.
 */
interface BillingListener {

  /**
   * Called when the billing startup has finished, successfully or not.
   */
  fun onBillingStarted(success: Boolean)

  /**
   * Called when the products update has finished, successfully or not.
   */
  fun onProductsUpdateFinished(success: Boolean)

  /**
   * Called when the purchases update has finished, successfully or not.
   */
  fun onPurchasesUpdateFinished(success: Boolean)

  /**
   * Raised after trying to perform a purchase operation, either successfully or not.
   *
   * @param purchaseInfo the item that was processed.
   * @param result the state code depending on the purchase operation result.
   */
  fun onPurchaseFinished(purchaseInfo: PurchaseInfo, result: PurchaseResult)

  /**
   * Raised after a consume operation of an item finished successfully or not.
   *
   * @param consumeInfo the [ConsumeInfo] of the consumed item.
   */
  fun onConsumeFinished(consumeInfo: ConsumeInfo, success: Boolean)

  /**
   * Raised when the expiration date of a subscription is updated after a purchases update.
   *
   * @param purchaseInfo The purchase info of the updated subscription.
   */
  fun onSubscriptionExpirationUpdated(purchaseInfo: PurchaseInfo)

  /**
   * Raised when a refund item is detected after a purchases update.
   *
   * @param productId The product id of the item.
   */
  fun onRefundProduct(productId: String)

  /**
   * Raised when a cancelled item is detected after a purchases update.
   *
   * @param productId The product id of the item.
   */
  fun onCancelProduct(productId: String)

  /**
   * Raised when an exception is caught.
   */
  fun onException(e: Exception)

  /**
   * The result of an item purchasing call.
   */
  enum class PurchaseResult {
    // SUCCESS is the only value that reports a completed purchase; PURCHASE_PENDING and
    // PRODUCT_ALREADY_OWNED are separate outcomes and are not failures.
    SUCCESS,
    SKU_INVALID,
    FAILED,
    PRODUCT_ALREADY_OWNED,
    RECEIPT_INVALID,
    USER_CANCELED,
    PURCHASE_PENDING
  }
}
