/*
 * Tests BillingManager on the Google path, with products and payments held by PlayStore and
 * receipts sent to a local ReceiptVerifierLocalServer. A recorder listener turns each callback
 * into an optionally tagged string in calls. An analytics listener stores IAP_ event names, with
 * any errorCode appended, in events, and expectations compare these lists in order. setUp
 * registers two in-app and two subscription products and builds the manager with the RSA public
 * key and a product list that also names the unknown gone; it returns only after products load.
 * waitFor polls a condition while idling the main looper so posted callbacks run, and buy pays
 * when asked and waits for that product's result.
 */
package com.eldatec.libs.billing

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.billingclient.api.BillingClient.ProductType.INAPP
import com.android.billingclient.api.BillingClient.ProductType.SUBS
import com.android.billingclient.api.PlayStore
import com.beltatia.platform.services.analytics.AnalyticsListener
import com.beltatia.platform.services.analytics.AnalyticsManager
import com.eldatec.libs.billing.google.RetryHandler
import localserver.ReceiptVerifierLocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class GoogleBillingTest {
    /**
     * Copy-on-write lists, since callbacks may append from other threads while waitFor iterates
     * them.
     */
    private val calls = CopyOnWriteArrayList<String>()
    private val events = CopyOnWriteArrayList<String>()
    /**
     * One key pair per test: the public half, Base64-encoded, goes to withGoogle, and the private
     * half is handed to payNextPurchase for each paid purchase.
     */
    private val keys = KeyPairGenerator.getInstance("RSA").generateKeyPair()
    private lateinit var verifier: ReceiptVerifierLocalServer
    private lateinit var activity: Activity
    private lateinit var billing: BillingManager

    /**
     * The tag prefixes each entry, so a second listener's calls, such as 2:coins SUCCESS, can be
     * told apart.
     */
    private fun recorder(tag: String = "") = object : BillingListener {
        override fun onBillingStarted(success: Boolean) { calls += "${tag}started $success" }
        override fun onProductsUpdateFinished(success: Boolean) { calls += "${tag}products $success" }
        override fun onPurchasesUpdateFinished(success: Boolean) { calls += "${tag}purchases $success" }
        override fun onPurchaseFinished(purchaseInfo: PurchaseInfo, result: BillingListener.PurchaseResult) { calls += "$tag${purchaseInfo.sku} $result" }
        override fun onConsumeFinished(consumeInfo: ConsumeInfo, success: Boolean) { calls += "${tag}consumed ${consumeInfo.productId} $success" }
        override fun onSubscriptionExpirationUpdated(purchaseInfo: PurchaseInfo) { calls += "${tag}expiry ${purchaseInfo.sku}" }
        override fun onRefundProduct(productId: String) { calls += "${tag}refund $productId" }
        override fun onCancelProduct(productId: String) { calls += "${tag}cancel $productId" }
        override fun onException(e: Exception) { calls += "${tag}exception $e" }
    }

    @Before
    fun setUp() {
        PlayStore.reset()
        PlayStore.addProduct("gems_100", INAPP, "100 Gems", "$0.99", 990000, "USD")
        PlayStore.addProduct("coins", INAPP, "Coins", "$1.99", 1990000, "USD")
        PlayStore.addProduct("vip", SUBS, "VIP", "$4.99", 4990000, "USD")
        PlayStore.addProduct("vip_plus", SUBS, "VIP+", "$9.99", 9990000, "USD")
        verifier = ReceiptVerifierLocalServer()
        // Points receipt checks at this test's fresh server.
        System.setProperty("receipts.verifier.url", verifier.url())
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val analytics = AnalyticsManager.init(activity).finishInit() as AnalyticsManager
        analytics.addListener(object : AnalyticsListener {
            override fun onSessionStarted() {}
            override fun onSessionEnded() {}
            override fun onEventPosted(name: String, params: Map<String, String>, unique: Boolean) {
                // Keeps only the part after IAP_ and appends any errorCode, so a failed payment
                // with error code 7 is stored as 02_PaymentFailed7.
                if (name.contains("IAP_")) events += name.substringAfter("IAP_") + (params["errorCode"] ?: "")
            }
        })
        val publicKey = Base64.getEncoder().encodeToString(keys.public.encoded)
        BillingManagerBuilder(BillingManagerSettings(activity, analytics, recorder()))
            .withProducts(listOf("gems_100", "coins", "vip", "vip_plus", "gone"))
            .withGoogle(publicKey, listOf("gems_100")).build()
        // After build, getInstance returns the manager just built.
        billing = BillingManager.getInstance()
        // Every test starts after started true and products true, which many expectations skip
        // with drop(2).
        waitFor { "products true" in calls }
    }

    @After
    fun tearDown() {
        billing.onDestroy()
        verifier.stop()
    }

    /**
     * The timeout is checked on each loop, so a stuck test fails with both lists in the message;
     * the final idle runs callbacks posted after the condition turned true.
     */
    private fun waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            assertTrue("timed out; calls=$calls events=$events", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun buy(productId: String, paid: Boolean, subscription: Boolean = false, replace: Array<String>? = null) {
        // Pays for the next purchase before requesting it; otherwise the store answers with a user
        // cancel.
        if (paid) PlayStore.payNextPurchase(keys.private)
        // Only entries after this size count, so results from earlier buys of the same product do
        // not satisfy the wait.
        val before = calls.size
        if (subscription) billing.requestSubscription(productId, activity, "shop", mapOf("offer" to "spring"), replace)
        else billing.requestPurchase(productId, activity, "shop", mapOf("offer" to "spring"))
        // The trailing space stops vip from matching vip_plus SUCCESS.
        waitFor { calls.drop(before).any { it.startsWith("$productId ") } }
    }

    @Test
    fun connectsAndLoadsProducts() {
        assertEquals(listOf("started true", "products true"), calls)
        // gone is absent because only store products are listed, with in-app and subscription
        // types mapped to IN_APP and SUBSCRIPTION.
        assertEquals(listOf("gems_100 100 Gems $0.99 IN_APP", "coins Coins $1.99 IN_APP", "vip VIP $4.99 SUBSCRIPTION", "vip_plus VIP+ $9.99 SUBSCRIPTION"),
            billing.getProductsList().map { "${it.sku} ${it.name} ${it.price} ${it.productType}" })
        assertEquals(4990000L, billing.getProduct("vip")?.microsPrice)
        assertEquals(null, billing.getProduct("gone"))
        // A reload adds a third call, products true again.
        billing.updateProductsList()
        waitFor { calls.size == 3 }
        assertEquals("products true", calls.last())
    }

    @Test
    fun purchaseIsCancelledUnlessPaidAndAPaidOneIsVerifiedAndRefused() {
        buy("gems_100", paid = false)
        // The paid buy sends one receipt request for gems_100; the refusal leaves no purchase and
        // the user not paying.
        buy("gems_100", paid = true)
        assertEquals(listOf("started true", "products true", "gems_100 USER_CANCELED", "gems_100 RECEIPT_INVALID"), calls)
        assertEquals(listOf("01_BuyProduct", "01_CancelProduct", "01_BuyProduct", "02_PaymentOK", "03_ReceiptNotValidated"), events)
        assertTrue(verifier.bodies.single().contains("\"sku\":\"gems_100\""))
        assertEquals(emptyList<PurchaseInfo>(), billing.getPurchases())
        assertFalse(billing.isPayingUser)
    }

    @Test
    fun subscriptionReplacesTheOneNamed() {
        buy("vip", paid = true, subscription = true)
        // The second subscription names vip to be replaced, and after a refresh only vip_plus
        // remains owned.
        buy("vip_plus", paid = true, subscription = true, replace = arrayOf("vip"))
        billing.updatePurchasesList()
        waitFor { "purchases true" in calls }
        assertEquals(listOf("started true", "products true", "vip SUCCESS", "vip_plus SUCCESS", "purchases true"), calls)
        assertEquals(listOf("vip_plus true"), billing.getPurchases().map { "${it.sku} ${it.isSubscription}" })
        assertFalse(billing.isOnFreeTrial())
        billing.resetSubscriptionExpirations()
    }

    @Test
    fun restoreDuringARetryingCheckEndsWithThatCheck() {
        // With the verifier stopped, every receipt check fails to connect.
        verifier.stop()
        PlayStore.payNextPurchase(keys.private)
        billing.requestPurchase("gems_100", activity, "shop", emptyMap())
        waitFor { "02_PaymentOK" in events }
        // The restore is asked for while the purchase check is still retrying, and it finishes
        // only when that check gives up.
        billing.updatePurchasesList()
        // The verifier stays down: the check gives up after its fifth try, about 30 seconds in.
        waitFor(60_000) { "purchases true" in calls }
        assertEquals(2, calls.count { it.startsWith("exception") })
    }

    @Test
    fun consumesAnOwnedProductOnce() {
        buy("coins", paid = true)
        billing.consumeProduct("coins")
        waitFor { calls.any { it.startsWith("consumed") } }
        // Already consumed, so the second consume fails and logs ConsumeFailed.
        billing.consumeProduct("coins")
        waitFor { "consumed coins false" in calls }
        assertEquals(listOf("started true", "products true", "coins SUCCESS", "consumed coins true", "consumed coins false"), calls)
        assertEquals(listOf("05_ConsumeRequested", "05_ConsumeSucceeded", "05_ConsumeRequested", "05_ConsumeFailed"), events.takeLast(4))
    }

    @Test
    fun restoreReportsOwnedRefundedAndCancelled() {
        // The purchases library's verified list, in the same game: a billing restore leaves it alone.
        val purchasesLibraryList = activity.getSharedPreferences("gbrvpp", Context.MODE_PRIVATE)
        purchasesLibraryList.edit().putString("vr", "[\"verified\"]").apply()
        buy("coins", paid = true)
        buy("vip", paid = true, subscription = true)
        // The expected calls show that the store states set here end as a refund of coins and a
        // cancel of vip, and neither stays in getPurchases.
        PlayStore.setPurchaseState("coins", 2)
        PlayStore.setPurchaseState("vip", 1)
        billing.updatePurchasesList()
        waitFor { "purchases true" in calls }
        assertEquals(listOf("coins SUCCESS", "vip SUCCESS", "refund coins", "cancel vip", "purchases true"), calls.drop(2))
        assertEquals(emptyList<PurchaseInfo>(), billing.getPurchases())
        assertEquals("[\"verified\"]", purchasesLibraryList.getString("vr", null))
        // Setting vip back to 0 makes the next restore list it again and log RestoreCompleted.
        PlayStore.setPurchaseState("vip", 0)
        billing.updatePurchasesList()
        waitFor { calls.count { it == "purchases true" } == 2 }
        assertEquals("vip", billing.getPurchase("vip")?.sku)
        assertEquals("02_RestoreCompleted", events.last())
    }

    @Test
    fun payingUserListenersBroadcastAvailabilityAndDestroy() {
        val purchased = CopyOnWriteArrayList<String>()
        // Each successful purchase is broadcast locally with its product id.
        LocalBroadcastManager.getInstance(activity).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { purchased += intent.getStringExtra("productId")!! }
        }, IntentFilter("com.eldatec.libs.billing.ACTION_PURCHASED"))
        val second = recorder("2:")
        billing.addListener(second)
        assertTrue(billing.checkIfBillingIsAvailable())
        assertFalse(billing.isPayingUser)
        buy("coins", paid = true)
        // The broadcast for coins came with its SUCCESS, and the manager now marks the user as
        // paying.
        assertEquals(listOf("coins"), purchased)
        assertTrue(billing.isPayingUser)
        // Removal returns true, so the gems_100 result below reaches only the first listener.
        assertTrue(billing.removeListener(second))
        // Cleared by hand; an unpaid buy does not set it again.
        billing.setPayingUser(false)
        buy("gems_100", paid = false)
        assertEquals(listOf("coins SUCCESS", "2:coins SUCCESS", "gems_100 USER_CANCELED"), calls.drop(2))
        assertFalse(billing.isPayingUser)
        billing.onDestroy()
    }

    @Test
    fun missingAndAlreadyOwnedProductsFail() {
        buy("gone", paid = false)
        // The first paid gems_100 is refused but stays owned, so buying it again fails at payment
        // and is logged with the store's error code.
        buy("gems_100", paid = true)
        buy("gems_100", paid = true)
        assertEquals(listOf("gone FAILED", "gems_100 RECEIPT_INVALID", "gems_100 FAILED"), calls.drop(2))
        assertEquals(listOf("01_BuyProduct", "01_ProductNotLoaded", "01_BuyProduct", "02_PaymentOK", "03_ReceiptNotValidated",
            "01_BuyProduct", "02_PaymentFailed7"), events)
    }

    @Test
    fun retryRunsTheGivenAction() {
        val ran = CopyOnWriteArrayList<String>()
        // A single-thread scheduled pool runs the action, and waitFor ends once it has run.
        RetryHandler(Executors.newScheduledThreadPool(1)).retry { ran += "retried" }
        waitFor { ran.isNotEmpty() }
    }
}
