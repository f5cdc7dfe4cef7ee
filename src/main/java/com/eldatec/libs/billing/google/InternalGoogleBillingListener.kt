/*
 * Wraps a BillingListener so that each callback is first logged on the thread that reported it and
 * then forwarded unchanged to the wrapped listener on the Android main thread, so the wrapped
 * listener runs on the UI thread whatever thread the event came from.
 */
package com.eldatec.libs.billing.google

import android.os.Handler
import android.os.Looper

import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.ConsumeInfo
import com.eldatec.libs.billing.PurchaseInfo
import com.eldatec.libs.core.Logger

internal class InternalGoogleBillingListener(private val wrappedListener: BillingListener) :
    BillingListener {

    /**
     * Bound to the main looper at construction, so the wrapper can be created on any thread, and
     * posted callbacks run in the order they were posted.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onProductsUpdateFinished(success: Boolean) {
        Logger.log(this, "onProductsUpdateFinished; success=$success")
        // Posting returns at once, so the wrapped callback runs later, after the current
        // main-thread message, even when this method is itself called on the main thread.
        mainHandler.post {
            wrappedListener.onProductsUpdateFinished(success)
        }
    }

    override fun onPurchasesUpdateFinished(success: Boolean) {
        Logger.log(this, "onPurchasesUpdateFinished; success=$success")
        mainHandler.post {
            wrappedListener.onPurchasesUpdateFinished(success)
        }
    }

    override fun onBillingStarted(success: Boolean) {
        Logger.log(this, "onBillingStarted; success=$success")
        mainHandler.post {
            wrappedListener.onBillingStarted(success)
        }
    }

    /**
     * Only the result is logged; the purchase info is passed through without being logged.
     */
    override fun onPurchaseFinished(
        purchaseInfo: PurchaseInfo,
        result: BillingListener.PurchaseResult
    ) {
        Logger.log(this, "onPurchaseFinished; result=$result")
        mainHandler.post {
            wrappedListener.onPurchaseFinished(purchaseInfo, result)
        }
    }

    override fun onConsumeFinished(consumeInfo: ConsumeInfo, success: Boolean) {
        Logger.log(this, "onConsumeFinished; success=$success")
        mainHandler.post {
            wrappedListener.onConsumeFinished(consumeInfo, success)
        }
    }

    override fun onCancelProduct(productId: String) {
        Logger.log(this, "onCancelProduct; success=$productId")
        mainHandler.post {
            wrappedListener.onCancelProduct(productId)
        }
    }

    override fun onRefundProduct(productId: String) {
        Logger.log(this, "onRefundProduct;a success=$productId")
        mainHandler.post {
            wrappedListener.onRefundProduct(productId)
        }
    }

    /**
     * Logs at warning level with the exception attached before forwarding it.
     */
    override fun onException(e: Exception) {
        Logger.warn(this, "onException", e)
        mainHandler.post {
            wrappedListener.onException(e)
        }
    }

    override fun onSubscriptionExpirationUpdated(purchaseInfo: PurchaseInfo) {
        Logger.log(this, "onSubscriptionExpirationUpdated")
        mainHandler.post {
            wrappedListener.onSubscriptionExpirationUpdated(purchaseInfo)
        }
    }
}
