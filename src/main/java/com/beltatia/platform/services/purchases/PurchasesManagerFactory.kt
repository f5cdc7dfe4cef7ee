/*
 * Builds the purchase store chosen by the settings' type, either a Google Play Billing store or a
 * Flexion store, and returns it as an IStore. The Google path creates its helpers once and passes
 * the same instances into the verifiers, handler, update listener and store, so they share state:
 * the analytics wrapper, telemetry, retry helper, purchased-products tracker and wrapped listener.
 * The BillingClient needs the update listener, and that listener needs the handler chain, so the
 * client is built last. It is then handed back to the acknowledger and consumer through
 * properties. The Flexion path wires only analytics and a products manager around the app's own
 * listener.
 */
package com.beltatia.platform.services.purchases

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.google.gson.Gson
import com.eldatec.libs.billing.CustomPlayerIdProvider
import com.beltatia.platform.DeviceInfo as DeviceInfoRetriever
import com.beltatia.platform.core.telemetry.Telemetry
import com.beltatia.platform.services.analytics.AnalyticsInfoRetriever
import com.beltatia.platform.services.purchases.analytics.PurchasesAnalytics
import com.beltatia.platform.services.purchases.flexion.FlexionChannelRetriever
import com.beltatia.platform.services.purchases.flexion.FlexionProductsManager
import com.beltatia.platform.services.purchases.flexion.FlexionStore
import com.beltatia.platform.services.purchases.google.GoogleStore
import com.beltatia.platform.services.purchases.google.InternalGooglePurchasesListener
import com.beltatia.platform.services.purchases.google.PurchaseAcknowledger
import com.beltatia.platform.services.purchases.google.PurchaseConsumer
import com.beltatia.platform.services.purchases.google.PurchaseUpdatedListener
import com.beltatia.platform.services.purchases.google.PurchasedProductsManager
import com.beltatia.platform.services.purchases.google.PurchasesHandler
import com.beltatia.platform.services.purchases.google.RetryHelper
import com.beltatia.platform.services.purchases.google.UnfinishedTransactionsManager
import com.beltatia.platform.services.purchases.google.products.GoogleProductsManager
import com.beltatia.platform.services.purchases.google.products.ProductDetailsManager
import com.beltatia.platform.services.purchases.google.products.SkuDetailsManager
import com.beltatia.platform.services.purchases.google.verifier.PurchaseVerifier
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifier
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifierServer
import com.beltatia.platform.services.purchases.google.verifier.VerifierEventsSender
import com.beltatia.platform.services.purchases.telemetry.PurchasesTelemetry
import java.util.concurrent.Executors

object PurchasesManagerFactory {

    /**
     * Both store builders open private SharedPreferences under this name; on the Google path the
     * same file also backs telemetry and unfinished-transaction records.
     */
    private const val SHARED_PREFS_KEY = "com.topfreegames.billing"
    /**
     * The receipt verifier gets a separate private preferences file, so its data stays apart from
     * the shared one above.
     */
    private const val RECEIPTS_VERIFIER_SHARED_PREFS_KEY = "gbrvpp"

    @JvmStatic
    fun createStoreManager(settings: PurchasesStoreSettings): IStore =
            when (settings.type) {
                PurchasesStoreType.GOOGLE -> createGoogleManager(settings)
                PurchasesStoreType.FLEXION -> createFlexionManager(settings)
            }

    private fun createGoogleManager(settings: PurchasesStoreSettings): IStore {
        val purchasesListener = settings.purchasesListener
        val context = settings.context
        val sharedPreferences = context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE)
        val gson = Gson()
        val analyticsWrapper = PurchasesAnalytics(sharedPreferences, settings.analyticsManager, gson)
        val telemetry = Telemetry()
        // A single-thread scheduled pool, so retries queued through RetryHelper run one at a time;
        // the same helper goes to the verifier, acknowledger, consumer and store.
        val executor = Executors.newScheduledThreadPool(1)
        val retryHelper = RetryHelper(executor)
        val purchasesTelemetry =
                PurchasesTelemetry(telemetry, sharedPreferences, gson)
        val receiptVerifierServer = ReceiptVerifierServer()
        // The safe cast yields null when the property is absent or holds another type, so the
        // verifier gets null instead of a ClassCastException.
        val customPlayerIdProvider = settings.getProperty(PurchasesStoreSettings.CUSTOM_PLAYER_ID_PROVIDER) as? CustomPlayerIdProvider
        val deviceModel = DeviceInfoRetriever.getDeviceModel()
        // Built with the analytics and telemetry objects; the verifier, handler, update listener
        // and store receive this wrapper rather than the app's raw listener.
        val purchasesListenerWrapper = InternalGooglePurchasesListener(purchasesListener, analyticsWrapper, purchasesTelemetry)
        val unfinishedTransactionsManager = UnfinishedTransactionsManager(sharedPreferences)
        val receiptVerifierSharedPreferences = context.getSharedPreferences(RECEIPTS_VERIFIER_SHARED_PREFS_KEY, Context.MODE_PRIVATE)
        val receiptVerifier = ReceiptVerifier(
                receiptVerifierSharedPreferences,
                receiptVerifierServer,
                settings.deviceId,
                deviceModel,
                settings.enabledServices,
                AnalyticsInfoRetriever.legacyAdvertisingId,
                customPlayerIdProvider,
                retryHelper,
                settings.payloadBuilder,
                purchasesTelemetry
        )
        // A single instance goes to the consumer, verifier, handler, update listener and store, so
        // they all read and update one record of purchased products.
        val purchasedProductsManager = PurchasedProductsManager()
        val acknowledger = PurchaseAcknowledger(retryHelper)
        val purchaseConsumer = PurchaseConsumer(settings.consumables, analyticsWrapper, purchasedProductsManager, retryHelper)
        val verifierEventsSender = VerifierEventsSender(analyticsWrapper)
        val purchaseVerifier = PurchaseVerifier(receiptVerifier, purchasesListenerWrapper, verifierEventsSender, purchasedProductsManager, acknowledger)
        val purchasesHandler = PurchasesHandler(analyticsWrapper, purchasesListenerWrapper, purchaseVerifier, receiptVerifier, purchasedProductsManager, unfinishedTransactionsManager)
        val purchaseUpdatedListener = PurchaseUpdatedListener(analyticsWrapper, purchasesListenerWrapper, purchasesHandler, purchasedProductsManager)
        // Built only after purchaseUpdatedListener exists because setListener needs it, and it
        // also enables pending purchases.
        val billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(purchaseUpdatedListener)
                .build()
        // The acknowledger and consumer were constructed before the client existed, so the client
        // is injected here; this must happen before either of them is used.
        acknowledger.billingClient = billingClient
        purchaseConsumer.billingClient = billingClient
        // If the client reports PRODUCT_DETAILS as supported (response OK), the
        // ProductDetails-based manager is used; any other response falls back to the
        // SkuDetails-based one.
        val billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS)
        val productsManager: GoogleProductsManager
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            productsManager = ProductDetailsManager()
        } else {
            productsManager = SkuDetailsManager()
        }
        // The analytics wrapper was created before the products manager, so its product lookup
        // source is assigned afterwards.
        analyticsWrapper.productsRetriever = productsManager
        return GoogleStore(
                billingClient,
                settings.products,
                analyticsWrapper,
                purchasesListenerWrapper,
                purchaseUpdatedListener,
                purchasesHandler,
                receiptVerifier,
                purchasedProductsManager,
                retryHelper,
                productsManager,
                purchaseConsumer,
                unfinishedTransactionsManager,
                settings.payloadBuilder,
                purchasesTelemetry
        )
    }

    /**
     * The Flexion store gets the app's listener directly, with no wrapper, telemetry, retry helper
     * or receipt verifier.
     */
    private fun createFlexionManager(settings: PurchasesStoreSettings): IStore {
        val purchasesListener = settings.purchasesListener
        val sharedPreferences = settings.context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE)
        val gson = Gson()
        val analyticsWrapper = PurchasesAnalytics(sharedPreferences, settings.analyticsManager, gson)
        val productsInformation = FlexionProductsManager()
        analyticsWrapper.productsRetriever = productsInformation
        return FlexionStore(
                settings.context,
                analyticsWrapper,
                purchasesListener,
                productsInformation,
                FlexionChannelRetriever(),
                settings.products
        )
    }
}
