package com.beltatia.platform.services.purchases.google

import com.eldatec.libs.core.Logger
import com.beltatia.platform.services.purchases.Purchase
import com.beltatia.platform.services.purchases.PurchaseErrorResult
import com.beltatia.platform.services.purchases.PurchasesListener
import com.beltatia.platform.services.purchases.analytics.PurchasesAnalytics
import com.beltatia.platform.services.purchases.telemetry.PurchasesTelemetry

/**
 * Sits between the Google store parts and the app's listener: each purchase result also closes the
 * purchase-flow metric, and each error is sent to analytics, before the app's listener gets it on
 * the calling thread.
 */
internal class InternalGooglePurchasesListener(
    private val wrappedListener: PurchasesListener,
    private val purchasesAnalytics: PurchasesAnalytics,
    private val purchasesTelemetry: PurchasesTelemetry
) : PurchasesListener {

    /**
     * The callbacks without a metric are only logged and passed on unchanged.
     */
    override fun onProductsUpdateFinished(skusNotLoaded: List<String>) {
        Logger.log(this, "onProductsUpdateFinished; not loaded=$skusNotLoaded")
        wrappedListener.onProductsUpdateFinished(skusNotLoaded)
    }

    override fun onProductsUpdateFailed(errorReason: String) {
        Logger.log(this, "onProductsUpdateFailed; errorReason=$errorReason")
        wrappedListener.onProductsUpdateFailed(errorReason)
    }

    override fun onPurchasesDisabled(errorReason: String) {
        Logger.log(this, "onPurchasesDisabled; errorReason=$errorReason")
        wrappedListener.onPurchasesDisabled(errorReason)
    }

    override fun onPurchasesRestoreFinished(success: Boolean, purchases: List<Purchase>) {
        Logger.log(this, "onPurchasesRestoreFinished; success=$success")
        wrappedListener.onPurchasesRestoreFinished(success, purchases)
    }

    override fun onPurchaseSuccess(purchase: Purchase) {
        Logger.log(this, "onPurchaseSuccess; sku=${purchase.sku}")
        // Only a full success closes the flow metric. onPaymentOk does not, because the receipt is
        // verified after payment and may still fail.
        purchasesTelemetry.sendPurchaseFlowSuccessMetric(purchase.sku)
        wrappedListener.onPurchaseSuccess(purchase)
    }

    override fun onPaymentOk(purchase: Purchase) {
        Logger.log(this, "onPaymentOk; sku=${purchase.sku}")
        wrappedListener.onPaymentOk(purchase)
    }

    override fun onPurchaseError(result: PurchaseErrorResult) {
        Logger.log(this, "onPurchaseError; sku=${result.sku} type=${result.type}")
        // The metric takes the error type's name, which it maps to its own reason.
        purchasesTelemetry.sendPurchaseFlowErrorMetric(result.sku, result.type.name)
        // Analytics gets the numeric code and the message, while the metric above gets only the
        // type name.
        purchasesAnalytics.onPurchaseFailed(result.sku, result.type.errorCode, result.errorMessage)
        // The app's listener is called last. If telemetry or analytics throws, it is not called.
        wrappedListener.onPurchaseError(result)
    }
}
