/*
 * Wraps another BillingListener. Every callback is passed on unchanged, and two of them do extra
 * work first. A successful purchase marks the user as paying on the attached BillingManager and
 * sends a local broadcast with the product id. A successful purchase refresh that finds purchases
 * also marks the user as paying. The BillingManager is attached after construction through
 * setBillingManager, so until then the paying-user step is skipped and only the broadcast still
 * goes out.
 */
package com.eldatec.libs.billing.utils

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.BillingManager
import com.eldatec.libs.billing.ConsumeInfo
import com.eldatec.libs.billing.PurchaseInfo

class BroadcastBillingListener(context: Context, private val wrappedListener: BillingListener) : BillingListener {
    private val broadcastManager: LocalBroadcastManager
    private var billingManager: BillingManager? = null

    init {
        broadcastManager = LocalBroadcastManager.getInstance(context)
    }

    /**
     * Passing null detaches the manager, and the paying-user checks below then do nothing.
     */
    fun setBillingManager(billingManager: BillingManager?) {
        this.billingManager = billingManager
    }

    override fun onProductsUpdateFinished(success: Boolean) {
        wrappedListener.onProductsUpdateFinished(success)
    }

    override fun onPurchasesUpdateFinished(success: Boolean) {
        // This runs before forwarding, so the wrapped listener already finds the paying-user flag
        // set when it hears that the refresh finished.
        if (success && billingManager != null && !billingManager?.getPurchases()?.isEmpty()!!) {
            billingManager?.setPayingUser(true)
        }
        wrappedListener.onPurchasesUpdateFinished(success)
    }

    override fun onBillingStarted(success: Boolean) {
        wrappedListener.onBillingStarted(success)
    }

    override fun onPurchaseFinished(purchaseInfo: PurchaseInfo, result: BillingListener.PurchaseResult) {
        if (result == BillingListener.PurchaseResult.SUCCESS) {
            if (billingManager != null) {
                billingManager?.setPayingUser(true)
            }

            // The broadcast goes through LocalBroadcastManager, so only receivers in this app
            // registered for this action get it. Failed or cancelled purchases send nothing.
            val broadcast = Intent("com.eldatec.libs.billing.ACTION_PURCHASED")
            broadcast.putExtra("productId", purchaseInfo.sku)
            broadcastManager.sendBroadcast(broadcast)
        }
        wrappedListener.onPurchaseFinished(purchaseInfo, result)
    }

    override fun onConsumeFinished(consumeInfo: ConsumeInfo, success: Boolean) {
        wrappedListener.onConsumeFinished(consumeInfo, success)
    }

    override fun onException(e: Exception) {
        wrappedListener.onException(e)
    }

    override fun onRefundProduct(productId: String) {
        wrappedListener.onRefundProduct(productId)
    }

    override fun onCancelProduct(productId: String) {
        wrappedListener.onCancelProduct(productId)
    }

    override fun onSubscriptionExpirationUpdated(purchaseInfo: PurchaseInfo) {
        wrappedListener.onSubscriptionExpirationUpdated(purchaseInfo)
    }
}
