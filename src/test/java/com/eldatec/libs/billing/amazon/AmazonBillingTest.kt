/*
 * Tests BillingManager on the Amazon path, where the PurchasingService class holds products,
 * payments, receipts and reachability for the test. One listener writes each callback into calls,
 * and an analytics listener stores IAP_ event names, with any errorCode appended, in events. Each
 * call is followed by idle() so work posted to the main looper runs before the asserts.
 * Expectations compare both lists in order, and each events list starts with 02_RestoreCompleted,
 * logged before the first buy.
 */
package com.eldatec.libs.billing.amazon

import android.app.Activity
import android.os.Looper
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.FulfillmentResult
import com.beltatia.platform.services.analytics.AnalyticsListener
import com.beltatia.platform.services.analytics.AnalyticsManager
import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.BillingManager
import com.eldatec.libs.billing.BillingManagerBuilder
import com.eldatec.libs.billing.BillingManagerSettings
import com.eldatec.libs.billing.ConsumeInfo
import com.eldatec.libs.billing.PurchaseInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AmazonBillingTest {
    private val calls = mutableListOf<String>()
    private val events = mutableListOf<String>()
    private lateinit var activity: Activity
    private lateinit var billing: BillingManager

    @Before
    fun setUp() {
        PurchasingService.reset()
        PurchasingService.addProduct("gems_100", "100 Gems", "$0.99")
        PurchasingService.addProduct("vip", "VIP", "$4.99")
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val analytics = AnalyticsManager.init(activity).finishInit() as AnalyticsManager
        analytics.addListener(object : AnalyticsListener {
            override fun onSessionStarted() {}
            override fun onSessionEnded() {}
            override fun onEventPosted(name: String, params: Map<String, String>, unique: Boolean) {
                if (name.contains("IAP_")) events += name.substringAfter("IAP_") + (params["errorCode"] ?: "")
            }
        })
        billing = BillingManagerBuilder(BillingManagerSettings(activity, analytics, object : BillingListener {
            override fun onBillingStarted(success: Boolean) { calls += "started $success" }
            override fun onProductsUpdateFinished(success: Boolean) { calls += "products $success" }
            override fun onPurchasesUpdateFinished(success: Boolean) { calls += "purchases $success" }
            override fun onPurchaseFinished(purchaseInfo: PurchaseInfo, result: BillingListener.PurchaseResult) { calls += "${purchaseInfo.sku} $result" }
            override fun onConsumeFinished(consumeInfo: ConsumeInfo, success: Boolean) { calls += "consumed ${consumeInfo.productId} $success" }
            override fun onSubscriptionExpirationUpdated(purchaseInfo: PurchaseInfo) {}
            override fun onRefundProduct(productId: String) { calls += "refund $productId" }
            override fun onCancelProduct(productId: String) { calls += "cancel $productId" }
            override fun onException(e: Exception) { calls += "exception $e" }
        })).withProducts(listOf("vip", "gems_100", "gone")).withAmazon().build()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun loadsBuysRestoresCancelsAndConsumes() {
        billing.updateProductsList(); idle()
        assertEquals(listOf("vip VIP $4.99", "gems_100 100 Gems $0.99"), billing.getProductsList().map { "${it.sku} ${it.name} ${it.price}" })

        // Each payNextPurchase lets the next request succeed; requestSubscription is given only
        // the id and the activity.
        PurchasingService.payNextPurchase()
        billing.requestPurchase("gems_100", activity, "shop", mapOf("offer" to "spring")); idle()
        PurchasingService.payNextPurchase()
        billing.requestSubscription("vip", activity); idle()
        billing.updatePurchasesList(); idle()
        val owned = billing.getPurchases()
        assertEquals(listOf("gems_100", "vip"), owned.map { it.sku })
        // Every owned receipt has been marked fulfilled with the store.
        assertTrue(owned.all { PurchasingService.getFulfillment(it.orderId) == FulfillmentResult.FULFILLED })
        assertTrue(billing.isPayingUser)

        // Cancelling vip's receipt makes the next restore report cancel vip once; later restores
        // neither report it again nor list vip.
        PurchasingService.cancelReceipt(owned[1].orderId)
        repeat(3) {
            billing.updatePurchasesList(); idle()
            assertEquals(listOf("gems_100"), billing.getPurchases().map { it.sku })
        }
        // gems_100 is still owned, so consuming it succeeds.
        billing.consumeProduct("gems_100")

        assertEquals(listOf("started true", "products true", "gems_100 SUCCESS", "vip SUCCESS", "purchases true",
            "cancel vip", "purchases true", "purchases true", "purchases true", "consumed gems_100 true"), calls)
        // Successful purchases log TransactionFinishedOK with the sku appended, and the restores
        // and the consume add no IAP_ events here.
        assertEquals(listOf("02_RestoreCompleted", "01_BuyProduct", "02_PaymentOK", "04_TransactionFinishedOK_gems_100",
            "01_BuyProduct", "02_PaymentOK", "04_TransactionFinishedOK_vip"), events)
    }

    @Test
    fun purchaseFailuresAreReported() {
        billing.updateProductsList(); idle()
        // Both requests go in before idling: the second is refused while the first is pending and
        // logs AlreadyProcessing, and the unpaid first fails at payment; the expected calls hold
        // two gems_100 FAILED results for the pair.
        billing.requestPurchase("gems_100", activity)
        billing.requestPurchase("vip", activity)
        idle()
        // gone was never loaded and ends as SKU_INVALID.
        billing.requestPurchase("gone", activity); idle()
        PurchasingService.payNextPurchase()
        billing.requestPurchase("vip", activity); idle()
        // vip is owned after the paid request, so asking for it again reports
        // PRODUCT_ALREADY_OWNED.
        billing.requestPurchase("vip", activity); idle()

        assertEquals(listOf("started true", "products true", "gems_100 FAILED", "gems_100 FAILED", "gone SKU_INVALID",
            "vip SUCCESS", "vip PRODUCT_ALREADY_OWNED"), calls)
        assertEquals(listOf("02_RestoreCompleted", "01_BuyProduct", "01_AlreadyProcessing", "02_PaymentFailed2",
            "01_BuyProduct", "02_PaymentFailed4", "01_BuyProduct", "02_PaymentOK", "04_TransactionFinishedOK_vip",
            "01_BuyProduct", "02_PaymentFailed1"), events)
    }

    @Test
    fun failedProductUpdateKeepsTheListAndFreesTheStore() {
        billing.updateProductsList(); idle()
        // With the store unreachable the reload fails with products false, and the failure is
        // logged as RestoreFailed with its error code.
        PurchasingService.setReachable(false)
        billing.updateProductsList(); idle()
        // The earlier list survives the failed load, and billing still reports itself available.
        assertEquals(listOf("vip", "gems_100"), billing.getProductsList().map { it.sku })
        assertTrue(billing.checkIfBillingIsAvailable())
        assertEquals(listOf("started true", "products true", "products false"), calls)
        assertEquals("02_RestoreFailed1", events.last())
    }
}
