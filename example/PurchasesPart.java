import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.beltatia.platform.services.analytics.AnalyticsManager;
import com.beltatia.platform_unity.services.analytics.AnalyticsWrapper;
import com.beltatia.platform_unity.services.purchases.UnityPurchasesWrapper;
import com.unity3d.player.UnityPlayer;

import java.util.Collections;

/**
 * The game's part for the purchases library on Google Play: it starts the store with two products,
 * lists them, tries one purchase that nobody pays, so it ends cancelled, and restores purchases.
 * UnityPlayer prints every UnitySendMessage. It needs UnityPurchasesWrapper not yet initialized
 * with another store.
 */
class PurchasesPart {

    static void run(Activity activity) throws Exception {
        if (AnalyticsWrapper.instance == null) {
            AnalyticsWrapper.instance = AnalyticsManager.instance != null
                    ? AnalyticsManager.instance : AnalyticsManager.init(activity).finishInit();
        }
        // The Play store stand-in's catalogue.
        PlayStore.addProduct("coins_500", BillingClient.ProductType.INAPP, "500 Coins", "$1.99", 1990000L, "USD");
        PlayStore.addProduct("premium", BillingClient.ProductType.SUBS, "Premium", "$9.99", 9990000L, "USD");
        // Messages sent before this part are skipped by await, so an earlier part's answer never
        // ends a wait here.
        int sent = UnityPlayer.sentMessages.size();

        UnityPurchasesWrapper.initWithGoogle(activity, new String[] {"coins_500", "premium"},
                new String[] {"coins_500"}, new String[0],
                Collections.singletonMap("__wildlife_platform_productid", "coins_pack"), false, "example-device");
        await("onProductsUpdateFinished", sent);
        System.out.println("Purchases getProductsList: " + UnityPurchasesWrapper.getProductsList());

        UnityPurchasesWrapper.buyProduct(activity, "coins_500", "example_shop");
        // Nobody pays, so the purchase is expected to end in onPurchaseError.
        await("onPurchaseError", sent);
        UnityPurchasesWrapper.restorePurchases();
        await("onPurchasesRestoreFinished", sent);
        // The quotes make an empty store URL visible.
        System.out.println("Purchases getStoreUrl: \"" + UnityPurchasesWrapper.getStoreUrl() + "\"");
    }

    /** The store answers on its own threads: waits until Unity heard the method after message `from`. */
    private static void await(String method, int from) throws InterruptedException {
        // At most 500 × 20 ms ≈ 10 s; on timeout it returns quietly without the method being
        // heard.
        for (int i = 0; i < 500; i++) {
            // Held while the sub-list view is read, since store threads add to sentMessages;
            // message[1] is the method name.
            synchronized (UnityPlayer.sentMessages) {
                for (String[] message : UnityPlayer.sentMessages.subList(from, UnityPlayer.sentMessages.size())) {
                    if (message[1].equals(method)) return;
                }
            }
            Thread.sleep(20);
        }
    }
}
