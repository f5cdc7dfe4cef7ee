/*
 * Drives UnityPurchasesWrapper through Google Play billing under Robolectric. Products and
 * payments are held by the PlayStore class, and receipts are checked by a local
 * ReceiptVerifierLocalServer that refuses the receipts sent in these tests. Outcomes are seen
 * three ways: messages to Unity collected in UnityPlayer.sentMessages, purchase analytics event
 * names caught by a listener, and histogram observations caught by a telemetry observer. setUp
 * resets the wrapper singleton, the messages and the store, registers gems as in-app and vip as a
 * subscription, and points receipts.verifier.url at the server. Tests then call the wrapper and
 * block in await for the n-th message on a Unity method.
 */
package com.beltatia.platform_unity.services.purchases

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PlayStore
import com.beltatia.platform.core.PlatformNetworking
import com.beltatia.platform.core.telemetry.IAndroidTelemetryObserver
import com.beltatia.platform.core.telemetry.Telemetry
import com.beltatia.platform.services.analytics.AnalyticsListener
import com.beltatia.platform.services.analytics.AnalyticsManager
import com.beltatia.platform_unity.services.analytics.AnalyticsWrapper
import com.unity3d.player.UnityPlayer
import localserver.ReceiptVerifierLocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.security.KeyPairGenerator
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class UnityPurchasesWrapperTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Synchronized because the listener and the observer may be called from other threads while
     * the test reads these lists.
     */
    private val events = Collections.synchronizedList(mutableListOf<String>())
    private val metrics = Collections.synchronizedList(mutableListOf<String>())
    private val server = ReceiptVerifierLocalServer()

    @Before
    fun setUp() {
        // Clears the wrapper singleton so each test's init starts from nothing.
        UnityPurchasesWrapper.instance = null
        // await counts matches from the start of this list, so messages from earlier tests must
        // go.
        UnityPlayer.sentMessages.clear()
        PlayStore.reset()
        // Prices are in micros: 990000 / 1,000,000 gives the 0.99 that appears as the last field
        // of the product list.
        PlayStore.addProduct("gems", BillingClient.ProductType.INAPP, "Gems", "$0.99", 990000, "USD")
        PlayStore.addProduct("vip", BillingClient.ProductType.SUBS, "VIP", "$4.99", 4990000, "USD")
        System.setProperty("receipts.verifier.url", server.url())
        // Receipt requests need both headers; the retrying-check test removes the tenant one to
        // keep requests from going out.
        PlatformNetworking.platformHeaders =
            mapOf("Wildlife-Platform-Player-Id" to "player", "Wildlife-Platform-Tenant-Id" to "tenant")
        // Reuses an AnalyticsManager left from an earlier test, or else creates one, so the
        // listener below lands on the instance the wrapper uses.
        AnalyticsWrapper.instance = AnalyticsManager.instance ?: AnalyticsManager.init(activity).finishInit()
        AnalyticsWrapper.instance.addListener(object : AnalyticsListener {
            override fun onSessionStarted() {}
            override fun onSessionEnded() {}
            override fun onEventPosted(name: String, params: Map<String, String>, unique: Boolean) {
                // The prefix is stripped so tests compare short names such as PurchaseStarted.
                events.add(name.removePrefix("catalog.libs.purchases."))
            }
        })
        Telemetry.setObserver(object : IAndroidTelemetryObserver {
            override fun createCounter(name: String, description: String, unit: String, tags: String) = null
            override fun addCounter(instrument: String, value: Int, tags: String) {}
            override fun createGauge(name: String, description: String, unit: String, tags: String) = null
            override fun setGauge(instrument: String, value: Int, tags: String) {}
            override fun createHistogram(name: String, description: String, unit: String, tags: String,
                                         explicitBounds: String) = name.substringAfterLast("purchases.")
            override fun observeHistogram(instrument: String, value: Double, tags: String) {
                // Each observation is stored as the instrument plus + when its tags hold success
                // true and - otherwise, for example flow_duration- for a refused purchase.
                metrics.add(instrument + (if (tags.contains("\"success\":\"true\"")) "+" else "-"))
            }
        })
    }

    @After
    fun tearDown() = server.stop()

    /** Waits for the n-th message Unity receives through the method, and hands back its text. */
    private fun await(method: String, n: Int = 1): String {
        val deadline = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < deadline) {
            // Takes a snapshot under the list's own lock, since another thread may add while it
            // filters; index 1 is the method and index 2 the message text.
            val sent = synchronized(UnityPlayer.sentMessages) { UnityPlayer.sentMessages.filter { it[1] == method } }
            // n is 1-based, so the third message is sent[2].
            if (sent.size >= n) return sent[n - 1][2]
            Thread.sleep(20)
        }
        // fail throws and lists every method heard so far; the return only satisfies the compiler.
        fail("Unity never heard $method #$n; it heard ${UnityPlayer.sentMessages.map { it[1] }}")
        return ""
    }

    /**
     * The map k=v is what later shows up as the payload in the receipt request body.
     */
    private fun init(vararg products: String) = UnityPurchasesWrapper.initWithGoogle(
        activity, arrayOf(*products), arrayOf("gems"), arrayOf("svc"), mapOf("k" to "v"), false, "device")

    /**
     * Uses a fresh RSA private key each time; PlayStore uses it for the next purchase, which
     * without it ends as a user cancel.
     */
    private fun pay() = PlayStore.payNextPurchase(KeyPairGenerator.getInstance("RSA").generateKeyPair().private)

    @Test
    fun initWithGoogleLoadsProductsAndASecondCallUpdatesTheLists() {
        init("gems", "vip", "gone")
        // gone is not in the store, and the finish message names it. The product list holds only
        // the two loaded products, each as name;id;price;currency;amount joined by |, compared as
        // a set since order is not asserted.
        assertEquals("gone", await("onProductsUpdateFinished"))
        assertEquals(
            setOf("Gems;gems;$0.99;USD;0.99", "VIP;vip;$4.99;USD;4.99"),
            UnityPurchasesWrapper.getProductsList().split("|").toSet()
        )
        // A second init replaces the requested list, so only other is reported missing, and
        // requestProducts repeats that load.
        init("gems", "other")
        assertEquals("other", await("onProductsUpdateFinished", 2))
        UnityPurchasesWrapper.requestProducts()
        assertEquals("other", await("onProductsUpdateFinished", 3))
        // The histograms exist from the first init, so the loads were measured.
        assertTrue(metrics.toString(), metrics.count { it == "sku.load_duration+" } >= 2)
    }

    @Test
    fun buyProductGoesThroughPaymentAndTheReceiptCheck() {
        init("gems", "vip")
        await("onProductsUpdateFinished")
        UnityPurchasesWrapper.setCustomPlayerId("verified-player")
        UnityPurchasesWrapper.buyProduct(activity, "gems", "shop")
        // Unpaid, so the store reports a user cancel.
        assertEquals("USER_CANCELED;User canceled the purchase of gems", await("onPurchaseError"))

        pay()
        UnityPurchasesWrapper.buyProduct(activity, "gems", "shop")
        // Paid: Unity hears the payment first, with the id then the order id, and the verifier's
        // refusal second.
        assertTrue(await("OnPaymentOk").startsWith("gems;GPA."))
        assertEquals("RECEIPT_INVALID;Receipt refused. the stand-in verifier accepts no receipt",
            await("onPurchaseError", 2))
        // Exactly one receipt request went out, to the Google receipts path.
        assertEquals(listOf("/v4/receipts/google"), server.paths)
        val body = server.bodies[0]
        // The body carries the payload given to init and the id set by setCustomPlayerId.
        assertTrue(body, body.contains("\"payload\":{\"k\":\"v\"}") && body.contains("\"verified_player_id\":\"verified-player\""))
        assertTrue(events.toString(), events.containsAll(listOf("PurchaseStarted", "PurchaseCanceled", "PaymentSucceeded",
            "ReceiptNotValidated", "PurchaseFailed")))
        assertTrue(metrics.toString(), metrics.containsAll(listOf("flow_duration-", "receipts_verifier.request_duration-")))

        UnityPurchasesWrapper.buyProduct(activity, "gone", "shop")
        // gone never loaded, so the buy fails before reaching the store.
        assertEquals("PRODUCT_NOT_LOADED;Product gone not found", await("onPurchaseError", 3))
    }

    @Test
    fun restoreFinishAndStoreUrl() {
        init("gems", "vip")
        await("onProductsUpdateFinished")
        pay()
        // Paid but refused, so the store keeps the purchase unconsumed.
        UnityPurchasesWrapper.buyProduct(activity, "gems", "shop")
        await("onPurchaseError")

        UnityPurchasesWrapper.restorePurchases()
        // The store owns the purchase, yet its receipt is refused, so nothing is restored.
        assertEquals("{\"success\":true,\"purchases\":[]}", await("onPurchasesRestoreFinished"))
        // The restore checks the owned receipt again and reports the same refusal as a second
        // purchase error.
        assertEquals("RECEIPT_INVALID", await("onPurchaseError", 2).substringBefore(";"))
        assertTrue(events.toString(), events.containsAll(listOf("RestoreRequested", "RestoreReceiptNotValidated", "RestoreFailed")))

        UnityPurchasesWrapper.finishTransaction("gems", true)
        // Consumption reports back through analytics; waiting for it keeps the next buy from
        // racing it.
        while (!events.contains("ConsumeSucceeded")) Thread.sleep(20)
        // Consumed: the store sells it again instead of answering that it is owned.
        UnityPurchasesWrapper.buyProduct(activity, "gems", "shop")
        assertEquals("USER_CANCELED", await("onPurchaseError", 3).substringBefore(";"))
        assertEquals("", UnityPurchasesWrapper.getStoreUrl())
    }

    @Test
    fun restoreDuringARetryingCheckEndsWithThatCheck() {
        init("gems", "vip")
        await("onProductsUpdateFinished")
        // Without the tenant id no request goes out, and the check of the purchase keeps retrying.
        val headers = PlatformNetworking.platformHeaders
        // Map minus key gives a map without the tenant id, and the original is kept to be put
        // back.
        PlatformNetworking.platformHeaders = headers - "Wildlife-Platform-Tenant-Id"
        pay()
        UnityPurchasesWrapper.buyProduct(activity, "gems", "shop")
        await("OnPaymentOk")
        UnityPurchasesWrapper.restorePurchases()
        // The check's second try has failed too; by then the restore has asked for the same check.
        while (metrics.count { it == "receipts_verifier.request_duration-" } < 2) Thread.sleep(20)
        // With the headers back, a later try reaches the server and is refused, and that refusal
        // is what ends the restore below.
        PlatformNetworking.platformHeaders = headers

        assertEquals("{\"success\":true,\"purchases\":[]}", await("onPurchasesRestoreFinished"))
        assertEquals("RECEIPT_INVALID", await("onPurchaseError", 2).substringBefore(";"))
    }

    @Test
    fun buyingAnOwnedSubscriptionVerifiesTheOwnedPurchaseAgain() {
        init("gems", "vip")
        await("onProductsUpdateFinished")
        pay()
        // A null replace list makes this a plain subscription buy, paid and then refused.
        UnityPurchasesWrapper.buySubscription(activity, "vip", "shop", null)
        await("onPurchaseError")
        // The restore sends the second receipt request.
        UnityPurchasesWrapper.restorePurchases()
        await("onPurchasesRestoreFinished")

        // Asking for vip again while it is owned, with vip as the one to replace, logs
        // PurchaseAlreadyOwned and leads to the third receipt request.
        UnityPurchasesWrapper.buySubscription(activity, "vip", "shop", "vip")
        assertEquals("RECEIPT_INVALID", await("onPurchaseError", 3).substringBefore(";"))
        // Not paid again: the owned purchase goes through the receipt check once more.
        assertEquals(1, UnityPlayer.sentMessages.count { it[1] == "OnPaymentOk" })
        assertEquals(3, server.paths.size)
        assertTrue(events.toString(), events.contains("PurchaseAlreadyOwned"))
    }
}
