/*
 * Adds two products to PlayStore, builds a BillingManager for the Google store with a listener
 * that prints every callback and sets a flag from two of them, then waits on those flags instead
 * of idling a fixed number of times. The products flag gates the listing and the purchase request;
 * the purchase flag gates onDestroy, so the manager is torn down after its last awaited callback
 * or after the wait gives up. The manager is reached through BillingManager.getInstance rather
 * than the builder's return value.
 */
import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.beltatia.platform.services.analytics.AnalyticsManager;
import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.billing.BillingManagerBuilder;
import com.eldatec.libs.billing.BillingManagerSettings;
import com.eldatec.libs.billing.ConsumeInfo;
import com.eldatec.libs.billing.ProductInfo;
import com.eldatec.libs.billing.PurchaseInfo;

import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.robolectric.Shadows.shadowOf;

/**
 * The game's part for the Google Play store: billing starts with two products, lists them and tries a
 * purchase that nobody pays, so it ends USER_CANCELED; prints what the billing listener got.
 */
class BillingPart {

    static void run(Activity activity) throws Exception {
        // Shares the AnalyticsManager with the other parts; init runs only when none exists yet.
        AnalyticsManager analytics = AnalyticsManager.instance != null
                ? AnalyticsManager.instance : (AnalyticsManager) AnalyticsManager.init(activity).finishInit();
        // The Play store stand-in's catalogue; the game's public key comes from a key pair made here.
        PlayStore.addProduct("gems_100", BillingClient.ProductType.INAPP, "100 Gems", "$0.99", 990000L, "USD");
        // vip is a subscription and gems_100 a one-time product; both ids go to withProducts, and
        // only gems_100 is also in the list given to withGoogle.
        PlayStore.addProduct("vip", BillingClient.ProductType.SUBS, "VIP", "$4.99", 4990000L, "USD");
        // A fresh RSA key pair is made on each run; only the public half is used, X.509-encoded by
        // getEncoded and then Base64-encoded into the string withGoogle takes.
        String publicKey = Base64.getEncoder().encodeToString(
                KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded());

        // AtomicBoolean because the anonymous listener cannot assign to a captured local, and the
        // flag is read by await.
        AtomicBoolean productsLoaded = new AtomicBoolean();
        AtomicBoolean purchaseFinished = new AtomicBoolean();
        new BillingManagerBuilder(new BillingManagerSettings(activity, analytics, new BillingListener() {
            @Override public void onBillingStarted(boolean success) { print("onBillingStarted", success); }
            @Override public void onProductsUpdateFinished(boolean success) { print("onProductsUpdateFinished", success); productsLoaded.set(true); }
            @Override public void onPurchasesUpdateFinished(boolean success) { print("onPurchasesUpdateFinished", success); }
            @Override public void onPurchaseFinished(PurchaseInfo info, PurchaseResult result) { print("onPurchaseFinished", info.getSku() + " " + result); purchaseFinished.set(true); }
            @Override public void onConsumeFinished(ConsumeInfo info, boolean success) { print("onConsumeFinished", info + " " + success); }
            @Override public void onSubscriptionExpirationUpdated(PurchaseInfo info) { print("onSubscriptionExpirationUpdated", info.getSku()); }
            @Override public void onRefundProduct(String productId) { print("onRefundProduct", productId); }
            @Override public void onCancelProduct(String productId) { print("onCancelProduct", productId); }
            @Override public void onException(Exception e) { print("onException", e); }
        })).withProducts(Arrays.asList("gems_100", "vip")).withGoogle(publicKey, Collections.singletonList("gems_100")).build();
        BillingManager billing = BillingManager.getInstance();

        // If the wait gives up without the flag, the loop below prints whatever the product list
        // holds at that moment.
        await(productsLoaded);
        for (ProductInfo product : billing.getProductsList()) System.out.println("Google product: " + product.toBuilderString());
        billing.requestPurchase("gems_100", activity, "shop", Collections.emptyMap());
        await(purchaseFinished);
        // Comes after the purchase wait, so the awaited callback has had its chance to arrive
        // first.
        billing.onDestroy();
    }

    /** The store answers on its own thread and the listener on the main looper, which is run here. */
    private static void await(AtomicBoolean done) throws InterruptedException {
        // At most 500 rounds of idle plus a 20 ms sleep, about 10 seconds, then it returns quietly
        // whether or not done was set; callers do not check which.
        for (int i = 0; i < 500 && !done.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives the store's thread time to post its answer before the next idle runs
            // it.
            Thread.sleep(20);
        }
    }

    /**
     * Every line starts with "Google ", e.g. "Google onBillingStarted: true".
     */
    private static void print(String call, Object value) {
        System.out.println("Google " + call + ": " + value);
    }
}
