/*
 * Connects to the Xiaomi game center SDK for login and offline payments. init registers the app
 * with MiCommplatform and stores the Activity. It must run before authenticateOnGameCenter, which
 * reads that Activity, and before the buy methods, which do nothing while isInitialized is false.
 * Both buy methods go through buy. buy creates a random order id and fills a MiBuyInfoOffline. It
 * then either calls the SDK payment flow or, in debug mode, reports success at once. Results reach
 * callers through the two nested listener interfaces, and the login state is kept in
 * loggedOnMiCenter.
 */
package com.eldatec.libs.billing.xiaomi

import android.app.Activity
import com.eldatec.libs.core.Logger
import com.xiaomi.gamecenter.sdk.MiCommplatform
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener
import com.xiaomi.gamecenter.sdk.OnPayProcessListener
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo
import com.xiaomi.gamecenter.sdk.entry.MiAppType
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOffline
import java.util.UUID

class MiPlatformIntegration {

    private var loggedOnMiCenter: Boolean = false
    private var miCenterUserId: Long = 0

    private lateinit var activity: Activity
    var isInitialized = false
        private set

    private var debug = false

    fun init(activity: Activity, appId: String, appKey: String, debug: Boolean) {
        this.debug = debug
        val miAppInfo = MiAppInfo()
        miAppInfo.appId = appId
        miAppInfo.appKey = appKey
        miAppInfo.appType = MiAppType.offline
        MiCommplatform.Init(activity, miAppInfo)

        this.activity = activity
        isInitialized = true
    }

    fun authenticateOnGameCenter(miAuthenticationFinished: OnMiAuthenticationFinished?) {
        val miCommplatform = MiCommplatform.getInstance()
        miCommplatform.miLogin(activity, object : OnLoginProcessListener {
            // The callback gets the stored flag, not the outcome of this attempt alone. The flag
            // is only ever set to true, so after one successful login a later failed attempt still
            // reports true along with its nonzero code.
            override fun finishLoginProcess(code: Int, miAccountInfo: MiAccountInfo) {
                if (code != 0) { // Failed
                    Logger.log(this, "Failed to log on MiCenter: Code = $code")
                } else {
                    loggedOnMiCenter = true
                    miCenterUserId = miAccountInfo.uid

                    Logger.log(this, "Succesfully logged on MiCenter")
                }
                if (miAuthenticationFinished != null) {
                    miAuthenticationFinished.onMiAuthenticationFinished(loggedOnMiCenter, code)
                }
            }
        })
    }

    fun loggedOnMiCenter(): Boolean {
        return loggedOnMiCenter
    }

    fun buyConsumable(productCode: String, quantity: Int, miPurchaseListener: OnMiPurchaseFinished?) {
        buy(productCode, quantity, miPurchaseListener)
    }

    fun buyNonConsumable(productId: String, miPurchaseListener: OnMiPurchaseFinished?) {
        buy(productId, 1, miPurchaseListener)
    }

    private fun buy(productCode: String, quantity: Int, miPurchaseListener: OnMiPurchaseFinished?) {
        // No listener is called on this path, so a caller waiting for a result gets nothing if
        // init has not run.
        if (!isInitialized) {
            return
        }
        val miBuyInfoOffline = MiBuyInfoOffline()
        // Each call gets a fresh UUID as its client order id, which comes back in MiPurchaseInfo.
        // The token passed along is always an empty string.
        val orderId = UUID.randomUUID().toString()
        miBuyInfoOffline.cpOrderId = orderId
        miBuyInfoOffline.productCode = productCode
        miBuyInfoOffline.count = quantity

        // Debug mode skips the SDK and reports result code 0, which MiPurchaseFinishedListener
        // treats as a successful purchase.
        if (debug) {
            val miPurchaseInfo = MiPurchaseInfo(productCode, orderId, "", miBuyInfoOffline)
            if (miPurchaseListener != null) {
                miPurchaseListener.onMiPurchaseFinished(MiPurchaseResult(0), miPurchaseInfo)
            }
        } else {
            val miCommplatform = MiCommplatform.getInstance()
            miCommplatform.miUniPayOffline(activity, miBuyInfoOffline, object : OnPayProcessListener {
                // The SDK code i is passed on unchanged inside MiPurchaseResult, and the listener
                // decides what it means.
                override fun finishPayProcess(i: Int) {
                    val miPurchaseInfo = MiPurchaseInfo(productCode, orderId, "", miBuyInfoOffline)
                    Logger.log(this@MiPlatformIntegration, "PurchaseCompat Info: $miPurchaseInfo, Code$i")
                    if (miPurchaseListener != null) {
                        miPurchaseListener.onMiPurchaseFinished(MiPurchaseResult(i), miPurchaseInfo)
                    }
                }
            })
        }
    }

    interface OnMiPurchaseFinished {
        fun onMiPurchaseFinished(result: MiPurchaseResult, info: MiPurchaseInfo)
    }

    interface OnMiAuthenticationFinished {
        fun onMiAuthenticationFinished(success: Boolean, code: Int)
    }
}
