package com.beltatia.platform.services.purchases

/**
 * Receives the results of the store; callbacks may arrive on any thread.
 */
interface PurchasesListener {
    /**
     * skusNotLoaded lists the skus whose product info did not load.
     */
    fun onProductsUpdateFinished(skusNotLoaded: List<String>)
    fun onProductsUpdateFailed(errorReason: String)
    fun onPurchasesDisabled(errorReason: String)
    fun onPurchasesRestoreFinished(success: Boolean, purchases: List<Purchase>)
    fun onPurchaseSuccess(purchase: Purchase)
    /**
     * The store took the payment; the receipt is not verified yet.
     */
    fun onPaymentOk(purchase: Purchase)
    fun onPurchaseError(result: PurchaseErrorResult)
}
