/*
 * Turns a raw Mi payment result code into the library's purchase outcome. It records the result in
 * analytics, then notifies the BillingListener, and last calls onFinished with a success flag, in
 * that order.
 */
package com.eldatec.libs.billing.xiaomi

import com.eldatec.libs.billing.BillingAnalytics
import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.PurchaseInfo
import com.eldatec.libs.core.Logger
import java.util.Date

internal class MiPurchaseFinishedListener(
        private val billingAnalytics: BillingAnalytics,
        private val billingListener: BillingListener,
        private val onFinished: (Boolean, MiPurchaseInfo)->Unit
) : MiPlatformIntegration.OnMiPurchaseFinished {

    override fun onMiPurchaseFinished(result: MiPurchaseResult, info: MiPurchaseInfo) {
        Logger.log(this, "PurchaseCompat finished with result = %s", result)
        // The listener gets a plain PurchaseInfo holding only sku, order id and token. onFinished
        // gets the original MiPurchaseInfo with its MiBuyInfoOffline.
        val purchaseInfo = PurchaseInfo(info.sku, info.orderId, info.token)
        var purchaseResult = BillingListener.PurchaseResult.FAILED
        // Code 0 maps to SUCCESS, -18004 to USER_CANCELED and -18006 to PRODUCT_ALREADY_OWNED, and
        // any other code stays FAILED. For example, -18006 is recorded in analytics as a general
        // issue, the listener gets PRODUCT_ALREADY_OWNED, and onFinished receives false.
        when (result.response) {
            0 -> {
                billingAnalytics.onPurchaseSucceeded(info.sku, info.orderId, Date().time, "purchased")
                billingAnalytics.onPurchaseFlowCompleted(info.sku, info.orderId)
                purchaseResult = BillingListener.PurchaseResult.SUCCESS
            }
            -18004 -> {
                purchaseResult = BillingListener.PurchaseResult.USER_CANCELED
                billingAnalytics.onPurchaseFailed_UserCanceled(info.sku)
            }
            -18006 -> {
                purchaseResult = BillingListener.PurchaseResult.PRODUCT_ALREADY_OWNED
                billingAnalytics.onPurchaseFailed_GeneralIssue(info.sku, result.response, null)
            }
            else -> {
                billingAnalytics.onPurchaseFailed_GeneralIssue(info.sku, result.response, null)
            }
        }

        billingListener.onPurchaseFinished(purchaseInfo, purchaseResult)
        onFinished(purchaseResult == BillingListener.PurchaseResult.SUCCESS, info)
    }
}
