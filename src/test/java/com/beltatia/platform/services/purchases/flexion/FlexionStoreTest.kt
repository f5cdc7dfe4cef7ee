/*
 * Robolectric tests of UnityPurchasesWrapper when the Flexion store is used. FlexionStoreApp sets
 * up which items are sold and how the next payment ends, and FLXTest.openScreens completes the
 * store screens the SDK has started. The outcomes are read from two places: messages sent to
 * Unity, recorded in UnityPlayer.sentMessages, and purchase analytics events caught by a listener.
 * setUp clears the wrapper and the recorded messages and adds the "fx_gems" item. tearDown clears
 * the wrapper again so other purchase tests start uninitialized. The tests cover successful
 * purchases, each failure path, a startup flow the user leaves, and a paid purchase that is
 * delivered at the next start.
 */
package com.beltatia.platform.services.purchases.flexion

import android.app.Activity
import com.beltatia.platform.services.analytics.AnalyticsListener
import com.beltatia.platform.services.analytics.AnalyticsManager
import com.beltatia.platform_unity.services.analytics.AnalyticsWrapper
import com.beltatia.platform_unity.services.purchases.UnityPurchasesWrapper
import com.solsalor.fdk.FLX
import com.solsalor.fdk.FLXTest
import com.solsalor.fdk.ItemDefinition
import com.solsalor.fdk.ItemType
import com.solsalor.fdk.activity.FlexionProxyActivity
import com.unity3d.player.UnityPlayer
import flexionstore.FlexionStoreApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FlexionStoreTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Each entry is an event name with its prefix removed, followed by its storeProvider value,
     * for example "PurchaseStarted" plus "test_mode" gives "PurchaseStartedtest_mode".
     */
    private val events = mutableListOf<String>()

    @Before
    fun setUp() {
        UnityPurchasesWrapper.instance = null
        UnityPlayer.sentMessages.clear()
        // Reuses the existing AnalyticsManager when there is one, and otherwise initializes one,
        // so the listener below hangs on the instance the wrapper uses.
        AnalyticsWrapper.instance = AnalyticsManager.instance ?: AnalyticsManager.init(activity).finishInit()
        AnalyticsWrapper.instance.addListener(object : AnalyticsListener {
            override fun onSessionStarted() {}
            override fun onSessionEnded() {}
            override fun onEventPosted(name: String, params: Map<String, String>, unique: Boolean) {
                // Only purchase events are kept, which keeps other analytics events out of the
                // asserted list.
                if (name.startsWith("catalog.libs.purchases.")) {
                    events.add(name.removePrefix("catalog.libs.purchases.") + params["storeProvider"])
                }
            }
        })
        // The product list later shows this item as "Gems;fx_gems;$0.99;USD;0.99".
        FlexionStoreApp.addItem("fx_gems", "Gems", "$0.99", 990000, "USD")
    }

    /** Other purchases tests start from an uninitialized wrapper. */
    @After
    fun tearDown() {
        UnityPurchasesWrapper.instance = null
    }

    /**
     * Reduces each sent message to "method:payload", using entries 1 and 2 of the recorded
     * message.
     */
    private fun messages() = UnityPlayer.sentMessages.map { "${it[1]}:${it[2]}" }

    /**
     * Asks for "fx_gems", which the store sells, and "fx_unsold", which it does not. openScreens
     * then completes the startup flow, or backs out of it when back is true.
     */
    private fun start(back: Boolean = false) {
        UnityPurchasesWrapper.initWithFlexion(activity, arrayOf("fx_gems", "fx_unsold"), false, "device")
        FLXTest.openScreens(activity, back)
    }

    /**
     * buyProduct opens the store purchase screen, and openScreens carries it through to its
     * result.
     */
    private fun buy(sku: String) {
        UnityPurchasesWrapper.buyProduct(activity, sku, "shop")
        FLXTest.openScreens(activity, false)
    }

    @Test
    fun initWithFlexionListsBuysAndGivesTheStoreUrl() {
        start()
        // Only the item the store sells is listed. The fields are name, id, price text, currency
        // and amount.
        assertEquals("Gems;fx_gems;$0.99;USD;0.99", UnityPurchasesWrapper.getProductsList())
        assertEquals("flexionstore://details?id=com.beltatia.platform", UnityPurchasesWrapper.getStoreUrl())
        // Readies the next payment for this item. With false it succeeds; the other test passes
        // true and gets a pending payment.
        FlexionStoreApp.pay("fx_gems", false)
        buy("fx_gems")
        // Sold by the store, though not among the ids the game gave.
        FlexionStoreApp.addItem("fx_coins", "Coins", "$1.99", 1990000, "EUR")
        FlexionStoreApp.pay("fx_coins", false)
        buy("fx_coins")
        val messages = messages()
        // The requested id the store does not sell is reported through onProductsUpdateFinished.
        assertEquals("onProductsUpdateFinished:fx_unsold", messages[0])
        assertEquals("onPurchaseSuccess:fx_gems", messages[1].substringBefore(";"))
        assertEquals("onPurchaseSuccess:fx_coins", messages[2].substringBefore(";"))
        // Each successful purchase logs started, payment succeeded and purchase succeeded. There
        // are two purchases, so the three events appear twice.
        assertEquals(listOf("PurchaseStartedtest_mode", "PaymentSucceededtest_mode", "PurchaseSucceededtest_mode").let { it + it }, events)
        // No purchases are left with the store, so both were finished after being delivered.
        assertEquals(emptyList<Any>(), FlexionStoreApp.purchases())
    }

    @Test
    fun everyOtherOutcomeReachesUnityAsAnError() {
        // No screens are opened after init, so the startup flow has not finished. The purchase
        // below fails with "Flexion has not initialized yet." and logs no analytics events.
        UnityPurchasesWrapper.initWithFlexion(activity, arrayOf("fx_gems", "fx_unsold"), false, "device")
        UnityPurchasesWrapper.buyProduct(activity, "fx_gems", "shop")
        // This completes the startup flow, which gives the second message,
        // onProductsUpdateFinished.
        FLXTest.openScreens(activity, false)
        // No payment was readied, so this purchase is expected to end as USER_CANCELED and log
        // started, canceled and failed.
        buy("fx_gems")
        // Passing true makes this payment pending, which reaches Unity as PURCHASE_PENDING.
        FlexionStoreApp.pay("fx_gems", true)
        buy("fx_gems")
        // Buying the unsold item fails with "Item fx_unsold is not sold."
        buy("fx_unsold")
        // The store's purchase screen ends with an error code and hands back no data.
        UnityPurchasesWrapper.buyProduct(activity, "fx_gems", "shop")
        // Starts FlexionProxyActivity with the intent the wrapper launched, so the test can hand
        // it a result itself.
        val proxy = Robolectric.buildActivity(FlexionProxyActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // The result is RESULT_FIRST_USER with null data. This is expected to give "The store
        // handed back no data." and to finish the proxy.
        shadowOf(proxy).receiveResult(shadowOf(proxy).nextStartedActivityForResult.intent, Activity.RESULT_FIRST_USER, null)
        assertTrue(proxy.isFinishing)
        assertEquals(listOf(
            "onPurchaseError:FAILED;Flexion has not initialized yet.",
            "onProductsUpdateFinished:fx_unsold",
            "onPurchaseError:USER_CANCELED;User canceled the purchase of fx_gems",
            "onPurchaseError:PURCHASE_PENDING;Payment is pending.",
            "onPurchaseError:FAILED;Item fx_unsold is not sold.",
            "onPurchaseError:FAILED;The store handed back no data."), messages())
        // The last three purchases each log started, payment failed and purchase failed.
        assertEquals(listOf("PurchaseStartedtest_mode", "PurchaseCanceledtest_mode", "PurchaseFailedtest_mode",
            "PurchaseStartedtest_mode", "PaymentFailedtest_mode", "PurchaseFailedtest_mode",
            "PurchaseStartedtest_mode", "PaymentFailedtest_mode", "PurchaseFailedtest_mode",
            "PurchaseStartedtest_mode", "PaymentFailedtest_mode", "PurchaseFailedtest_mode"), events)
    }

    @Test
    fun leavingTheStartupScreenDisablesPurchases() {
        // Backing out of the startup screen gives RESULT_CANCELED, which is 0, and purchases are
        // then reported as disabled.
        start(back = true)
        assertEquals(listOf("onPurchasesDisabled:Startup flow ended with result code 0"), messages())
    }

    @Test
    fun aPurchaseLeftUnfinishedIsDeliveredAtTheNextStart() {
        start()
        // The game stops before finishing a paid purchase.
        val gems = ItemDefinition.of(ItemType.IN_APP, "fx_gems")
        FlexionStoreApp.pay("fx_gems", false)
        FLX.createBillingService(activity).itemDefinitions(listOf(gems)).purchaseListener { }
            .onSuccess { it.billingService.purchase(gems).developerPayload("").onSuccess { }.onError { }.start() }
            .onError { }.start()
        // Completes the purchase screen, which leaves the paid purchase with the store as
        // incomplete.
        FLXTest.openScreens(activity, false)
        // Clearing the wrapper and the recorded messages acts like a new launch for the next
        // start.
        UnityPurchasesWrapper.instance = null
        UnityPlayer.sentMessages.clear()
        start()
        // The incomplete purchase is expected as the first message at the next start, and
        // afterwards no purchases are left with the store.
        assertEquals("onPurchaseSuccess:fx_gems", messages()[0].substringBefore(";"))
        assertEquals(emptyList<Any>(), FlexionStoreApp.purchases())
    }
}
