/*
 * Drives the billing manager built with the Xiaomi backend under Robolectric and checks, in order,
 * its listener callbacks, its analytics events and its purchase broadcasts. setUp sends analytics
 * events and local purchase broadcasts into two lists. build adds every listener callback to the
 * same calls list as the broadcasts, so a single list shows how callbacks and broadcasts
 * interleave. Store replies appear only after the main looper runs, so each purchase or login is
 * followed by idle(). MiCommplatform's payNextPurchase and paidOrders let a test choose the
 * store's answer and inspect the orders it took.
 */
package com.eldatec.libs.billing.xiaomi

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.beltatia.platform.services.analytics.AnalyticsListener
import com.beltatia.platform.services.analytics.AnalyticsManager
import com.eldatec.libs.billing.BillingListener
import com.eldatec.libs.billing.BillingManager
import com.eldatec.libs.billing.BillingManagerBuilder
import com.eldatec.libs.billing.BillingManagerSettings
import com.eldatec.libs.billing.ConsumeInfo
import com.eldatec.libs.billing.ProductInfo
import com.eldatec.libs.billing.ProductType
import com.eldatec.libs.billing.PurchaseInfo
import com.xiaomi.gamecenter.sdk.MiCommplatform
import com.xiaomi.gamecenter.sdk.entry.MiAppType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class XiaomiBillingTest {
    /**
     * Entries are "name value" strings compared verbatim against the expected lists, so both
     * spelling and order matter.
     */
    private val calls = mutableListOf<String>()
    /**
     * Holds only the part after "IAP_", for example "02_PaymentOK" from a name ending in
     * "IAP_02_PaymentOK".
     */
    private val events = mutableListOf<String>()
    private lateinit var activity: Activity
    private lateinit var analytics: AnalyticsManager
    /**
     * gems goes into the first product list of withXiaomi and noAds into the second, and
     * getProductsList returns them in that order.
     */
    private val gems = ProductInfo("gems_100", "0.99", 990000L, "100 Gems", "CNY", ProductType.IN_APP)
    private val noAds = ProductInfo("no_ads", "2.99", 2990000L, "No Ads", "CNY", ProductType.IN_APP)

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        analytics = AnalyticsManager.init(activity).finishInit() as AnalyticsManager
        analytics.addListener(object : AnalyticsListener {
            override fun onSessionStarted() {}
            override fun onSessionEnded() {}
            override fun onEventPosted(name: String, params: Map<String, String>, unique: Boolean) {
                // contains rather than a prefix test, so anything before "IAP_" is dropped and
                // names without it are ignored.
                if (name.contains("IAP_")) events += name.substringAfter("IAP_")
            }
        })
        // The broadcast carries the product id as the "productId" extra; the expected lists show
        // it right after each SUCCESS callback.
        LocalBroadcastManager.getInstance(activity).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { calls += "broadcast ${intent.getStringExtra("productId")}" }
        }, IntentFilter("com.eldatec.libs.billing.ACTION_PURCHASED"))
    }

    /**
     * With debug set, purchases succeed without payNextPurchase, place no store orders and are
     * counted locally until consumed.
     */
    private fun build(debug: Boolean): BillingManager =
        BillingManagerBuilder(BillingManagerSettings(activity, analytics, object : BillingListener {
            override fun onBillingStarted(success: Boolean) { calls += "started $success" }
            override fun onProductsUpdateFinished(success: Boolean) { calls += "products $success" }
            override fun onPurchasesUpdateFinished(success: Boolean) {}
            override fun onPurchaseFinished(purchaseInfo: PurchaseInfo, result: BillingListener.PurchaseResult) { calls += "${purchaseInfo.sku} $result" }
            override fun onConsumeFinished(consumeInfo: ConsumeInfo, success: Boolean) { calls += "consumed ${consumeInfo.productId} $success" }
            override fun onSubscriptionExpirationUpdated(purchaseInfo: PurchaseInfo) {}
            override fun onRefundProduct(productId: String) {}
            override fun onCancelProduct(productId: String) {}
            override fun onException(e: Exception) { calls += "exception $e" }
        })).withXiaomi("2882303761", "5721", listOf(gems), listOf(noAds)).withDebug(debug).build()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun initLogsInBuysAndConsumes() {
        val billing = build(false)
        // Building already configured the SDK: the id and key given to withXiaomi come back from
        // appInfo, together with the offline app type.
        val appInfo = MiCommplatform.getInstance().appInfo
        assertEquals(listOf("2882303761", "5721", MiAppType.offline), listOf(appInfo.appId, appInfo.appKey, appInfo.appType))
        billing.updateProductsList()
        assertEquals(listOf(gems, noAds), billing.getProductsList())

        billing.logOnMiCenter(); idle()
        // Arms only the next purchase, so the later no_ads request ends as USER_CANCELED.
        MiCommplatform.payNextPurchase()
        billing.requestPurchase("gems_100", activity, "shop", mapOf("offer" to "spring")); idle()
        billing.requestPurchase("no_ads", activity); idle()
        // No idle here, yet "consumed gems_100 true" is already in calls at the assertion, so
        // consumption reports synchronously.
        billing.consumeProduct("gems_100")

        // single(): only the paid gems purchase produced an order; the canceled no_ads did not.
        val order = MiCommplatform.getInstance().paidOrders.single()
        assertEquals("gems_100 1", "${order.productCode} ${order.count}")
        assertTrue(billing.isPayingUser)
        assertEquals(listOf("started true", "products true", "gems_100 SUCCESS", "broadcast gems_100",
            "no_ads USER_CANCELED", "consumed gems_100 true"), calls)
        assertEquals(listOf("01_BuyProduct", "02_PaymentOK", "04_TransactionFinishedOK_gems_100",
            "01_BuyProduct", "01_CancelProduct"), events)
    }

    @Test
    fun debugPurchasesAreCountedUntilConsumed() {
        val billing = build(true)
        // Two debug purchases of the same product show up as one entry in getPurchases.
        billing.requestPurchase("gems_100", activity); idle()
        billing.requestPurchase("gems_100", activity); idle()
        assertEquals(listOf("gems_100"), billing.getPurchases().map { it.sku })
        // The two purchases allow two successful consumes; the third finds none left and reports
        // false.
        repeat(3) { billing.consumeProduct("gems_100") }
        assertEquals(emptyList<PurchaseInfo>(), billing.getPurchases())
        assertEquals(listOf("started true", "gems_100 SUCCESS", "broadcast gems_100", "gems_100 SUCCESS", "broadcast gems_100",
            "consumed gems_100 true", "consumed gems_100 true", "consumed gems_100 false"), calls)
        assertTrue(MiCommplatform.getInstance().paidOrders.isEmpty())
    }

    @Test
    fun unknownOrBusyPurchasesNeverReachTheStore() {
        val billing = build(false)
        billing.logOnMiCenter(); idle()
        // The three requests are queued with no idle between them. "gone" is not a configured
        // product, so it fails at once with 01_ProductNotLoaded. gems_100 starts a purchase.
        // no_ads arrives while that purchase is pending, so it only logs 01_AlreadyProcessing and
        // reaches no listener callback.
        billing.requestPurchase("gone", activity)
        billing.requestPurchase("gems_100", activity)
        billing.requestPurchase("no_ads", activity)
        idle()
        assertEquals(listOf("started true", "gone FAILED", "gems_100 USER_CANCELED"), calls)
        assertEquals(listOf("01_ProductNotLoaded", "01_BuyProduct", "01_AlreadyProcessing", "01_CancelProduct"), events)
        // The failures leave billing available.
        assertTrue(billing.checkIfBillingIsAvailable())
    }
}
