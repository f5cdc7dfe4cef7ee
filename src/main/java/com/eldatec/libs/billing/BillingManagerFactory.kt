/*
 * Builds the billing implementation selected by settings.type and returns null for NONE. The
 * GOOGLE path builds an object graph around one BillingClient: PurchaseUpdatedListener passes
 * client updates to UpdatePurchaseHandler, which validates them through SubscriptionVerifier,
 * PurchaseVerifier and ReceiptVerifier and reports results to the wrapped BillingListener. Because
 * the client is built last, it is attached to PurchaseAcknowledger after construction. The other
 * branches build a single object from settings values, and several branches cast properties, so
 * wrong or missing values throw.
 */
package com.eldatec.libs.billing

import android.content.Context
import com.beltatia.platform.DeviceInfo
import com.android.billingclient.api.BillingClient
import com.beltatia.platform.services.analytics.AnalyticsInfoRetriever
import com.eldatec.libs.billing.amazon.AmazonBilling
import com.eldatec.libs.billing.google.FreeTrialHandler
import com.eldatec.libs.billing.google.GoogleBilling
import com.eldatec.libs.billing.google.InternalGoogleBillingListener
import com.eldatec.libs.billing.google.PurchaseAcknowledger
import com.eldatec.libs.billing.google.PurchaseConsumer
import com.eldatec.libs.billing.google.PurchaseUpdatedListener
import com.eldatec.libs.billing.google.PurchasedProductsManager
import com.eldatec.libs.billing.google.RetryHandler
import com.eldatec.libs.billing.google.SubscriptionCache
import com.eldatec.libs.billing.google.UpdatePurchaseHandler
import com.eldatec.libs.billing.google.products.ProductDetailsManager
import com.eldatec.libs.billing.google.products.ProductsManager
import com.eldatec.libs.billing.google.products.SkuDetailsManager
import com.eldatec.libs.billing.google.verifier.PurchaseVerifier
import com.eldatec.libs.billing.google.verifier.ReceiptVerifier
import com.eldatec.libs.billing.google.verifier.ReceiptVerifierServer
import com.eldatec.libs.billing.google.verifier.SubscriptionVerifier
import com.eldatec.libs.billing.google.verifier.VerifierEventsSender
import com.eldatec.libs.billing.utils.BroadcastBillingListener
import com.eldatec.libs.billing.xiaomi.MiPlatformIntegration
import com.eldatec.libs.billing.xiaomi.XiaomiBilling
import java.util.concurrent.Executors

object BillingManagerFactory {

    /**
     * Lets Java callers reach this method as a static method.
     */
    @JvmStatic
    fun createBillingManager(settings: BillingManagerSettings): IBilling? {
        // The when covers every enum value, so no else branch is needed, and adding a
        // BillingManagerType value makes this fail to compile until it is handled.
        return when (settings.type) {
            BillingManagerType.GOOGLE -> createGoogleBillingManager(settings)
            BillingManagerType.AMAZON -> createAmazonBillingManager(settings)
            BillingManagerType.XIAOMI -> createXiaomiBillingManager(settings)
            BillingManagerType.NONE -> null
        }
    }

    private fun createGoogleBillingManager(settings: BillingManagerSettings): IBilling? {
        val billingListener: BillingListener = settings.billingListener
        val billingAnalytics: BillingAnalytics = settings.billingAnalytics
        // RECEIPT_VERIFIER must be set to a ReceiptVerifierServer; a missing or different value
        // makes this hard cast throw.
        val verifier = settings.getProperty(BillingManagerSettings.RECEIPT_VERIFIER) as ReceiptVerifierServer
        // A missing value, or one that is not a List, gives an empty whitelist; the String element
        // type is not checked at runtime.
        val skuValidatorWhitelist: List<String> = settings.getProperty(
            BillingManagerSettings.SKU_VALIDATOR_WHITE_LIST) as? List<String> ?: listOf()
        val customPlayerIdProvider: CustomPlayerIdProvider? =
            settings.getProperty(BillingManagerSettings.CUSTOM_PLAYER_ID_PROVIDER) as? CustomPlayerIdProvider
        val model = DeviceInfo.getDeviceModel()
        // A single wrapper around the caller's listener is shared by the verifiers, the handlers,
        // the consumer and GoogleBilling, so they all report through it.
        val internalPurchaseListener: InternalGoogleBillingListener =
            InternalGoogleBillingListener(billingListener)
        val context = settings.context
        val isDebug = settings.isDebug
        val prefs = context.getSharedPreferences("com.topfreegames.billing", Context.MODE_PRIVATE)
        // Subscription cache entries live in their own preferences file, apart from the prefs file
        // passed to UpdatePurchaseHandler.
        val subsPrefs = context.getSharedPreferences("com.topfreegames.billing.subscache", Context.MODE_PRIVATE)
        val subscriptionCache = SubscriptionCache(subsPrefs, isDebug)

        val firstInstallId = AnalyticsInfoRetriever.getLegacyFirstInstallId(context)
        val receiptVerifier = ReceiptVerifier(context, verifier, firstInstallId,
            model, isDebug, null, customPlayerIdProvider)
        val purchasedProductsManager = PurchasedProductsManager()

        // Each RetryHandler in this method gets its own single-thread scheduled pool, so
        // acknowledge, consume and GoogleBilling retries run on three separate threads.
        val retryHandler = RetryHandler(Executors.newScheduledThreadPool(1))
        val purchaseAcknowledger = PurchaseAcknowledger(billingAnalytics, retryHandler,
            purchasedProductsManager)

        // Free-trial state is kept in the settings' own preferences file, not in the two files
        // opened above.
        val freeTrialHandler = FreeTrialHandler(settings.sharedPrefs)
        val verifierEventsSender = VerifierEventsSender(billingAnalytics)
        val subscriptionVerifier = SubscriptionVerifier(receiptVerifier, internalPurchaseListener,
            verifierEventsSender, freeTrialHandler, subscriptionCache)
        val purchaseVerifier = PurchaseVerifier(receiptVerifier, internalPurchaseListener,
            verifierEventsSender)
        val updatePurchaseHandler = UpdatePurchaseHandler(prefs, billingAnalytics,
            internalPurchaseListener, subscriptionVerifier, purchaseVerifier,
            skuValidatorWhitelist, receiptVerifier, purchasedProductsManager,
            purchaseAcknowledger, subscriptionCache)
        val listener = PurchaseUpdatedListener(billingAnalytics, internalPurchaseListener,
            updatePurchaseHandler, purchasedProductsManager)

        // The builder needs the listener, which depends on the acknowledger, so the acknowledger
        // must exist before the client.
        val billingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener(listener)
            .build()
        // The acknowledger was built before the client existed, so it gets the client here, before
        // GoogleBilling is returned.
        purchaseAcknowledger.billingClient = billingClient

        val purchaseConsumer = PurchaseConsumer(billingClient, billingAnalytics,
            internalPurchaseListener, purchasedProductsManager, RetryHandler(Executors.newScheduledThreadPool(1)))

        val supported = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS)
        // Any response other than OK, for whatever reason, selects SkuDetailsManager.
        val productsManager: ProductsManager = if (supported.responseCode == BillingClient.BillingResponseCode.OK)
            ProductDetailsManager() else SkuDetailsManager()

        val billing = GoogleBilling(billingClient, settings.getProducts(),
            billingAnalytics, internalPurchaseListener, listener, updatePurchaseHandler, subscriptionVerifier,
            receiptVerifier, purchaseConsumer, purchasedProductsManager, RetryHandler(
                Executors.newScheduledThreadPool(1)), isDebug, productsManager, subscriptionCache)

        // The ad id is read on a separate thread, so callers may receive and use billing before
        // setAdId runs.
        Thread {
            val adId = AnalyticsInfoRetriever.legacyAdvertisingId
            billing.setAdId(adId)
        }.start()

        return billing
    }

    private fun createAmazonBillingManager(settings: BillingManagerSettings): IBilling? {
        // A failed check throws IllegalStateException with the given message.
        val billingListener: BillingListener = checkNotNull(settings.billingListener) { "BillingListener required." }
        val billingAnalytics: BillingAnalytics = checkNotNull(settings.billingAnalytics) { "AnalyticsManager required." }

        return AmazonBilling(settings.context, settings.getProducts(),
            billingAnalytics, billingListener)
    }

    private fun createXiaomiBillingManager(settings: BillingManagerSettings): IBilling? {
        // A missing or non-List value gives an empty list for either product group.
        val consumables: List<ProductInfo> = settings.getProperty(
            BillingManagerSettings.XIAOMI_CONSUMABLES) as? List<ProductInfo> ?: listOf()
        val nonConsumables: List<ProductInfo> = settings.getProperty(
            BillingManagerSettings.XIAOMI_NON_CONSUMABLES) as? List<ProductInfo> ?: listOf()
        // APP_ID must be set to a String; otherwise the hard cast throws.
        val appId: String = settings.getProperty(BillingManagerSettings.APP_ID) as String
        // This branch needs the listener to be a BroadcastBillingListener; any other listener type
        // makes the cast throw.
        val billingListener = settings.billingListener as BroadcastBillingListener
        val platformIntegration = MiPlatformIntegration()

        // If no public key is set, an empty string is passed instead of null.
        return XiaomiBilling(platformIntegration, consumables, nonConsumables,
            settings.billingAnalytics, billingListener, settings.isDebug, settings.context,
            settings.getPublicKey() ?: "", appId)
    }
}
