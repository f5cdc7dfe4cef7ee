/*
 * Builds two BillingManager instances, each with a listener from listener() that prints every
 * callback under a store label, and drives each through a product listing and one purchase
 * request. The Amazon manager reads its products from ids added to PurchasingService first, while
 * the withXiaomi manager is handed ProductInfo objects when it is built. After calls whose answers
 * come back asynchronously, the main Looper is idled so callbacks posted there run before the next
 * step reads their results. Both managers share one AnalyticsManager.
 */
import android.app.Activity;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.beltatia.platform.services.analytics.AnalyticsManager;
import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.billing.BillingManagerBuilder;
import com.eldatec.libs.billing.BillingManagerSettings;
import com.eldatec.libs.billing.ConsumeInfo;
import com.eldatec.libs.billing.ProductInfo;
import com.eldatec.libs.billing.ProductType;
import com.eldatec.libs.billing.PurchaseInfo;

import java.util.Arrays;
import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/**
 * The game's part for the Amazon and Xiaomi stores: each store starts, lists its products and tries a
 * purchase that nobody pays, so it ends failed/cancelled; prints what the billing listener got.
 */
class AmazonXiaomiPart {

    static void run(Activity activity) throws Exception {
        // Reuses the AnalyticsManager an earlier part already set up; init(activity).finishInit()
        // runs only when instance is null, and its result is cast so it can go into
        // BillingManagerSettings.
        AnalyticsManager analytics = AnalyticsManager.instance != null
                ? AnalyticsManager.instance : (AnalyticsManager) AnalyticsManager.init(activity).finishInit();

        // Amazon: the store stand-in's catalogue, then the game's start.
        PurchasingService.addProduct("gems_100", "100 Gems", "$0.99");
        // These ids are the same strings passed to withProducts and requestPurchase below, so each
        // lookup matches by exact id.
        PurchasingService.addProduct("no_ads", "No Ads", "$2.99");
        BillingManager amazon = new BillingManagerBuilder(new BillingManagerSettings(activity, analytics, listener("Amazon")))
                .withProducts(Arrays.asList("gems_100", "no_ads")).withAmazon().build();
        amazon.updateProductsList();
        // Runs every message queued on the main Looper, so the product update posted there
        // finishes before getProductsList is read on the next line.
        shadowOf(Looper.getMainLooper()).idle();
        for (ProductInfo product : amazon.getProductsList()) System.out.println("Amazon product: " + product.toBuilderString());
        // The outcome reaches onPurchaseFinished, and the idle right after lets it print before
        // the second manager is built.
        amazon.requestPurchase("gems_100", activity);
        shadowOf(Looper.getMainLooper()).idle();

        // Xiaomi: the products are the game's own lists; the settings take the Activity.
        BillingManager xiaomi = new BillingManagerBuilder(new BillingManagerSettings(activity, analytics, listener("Xiaomi")))
                .withXiaomi("2882303761", "5721",
                        Collections.singletonList(new ProductInfo("gems_100", "0.99", 990000L, "100 Gems", "CNY", ProductType.IN_APP)),
                        Collections.singletonList(new ProductInfo("no_ads", "2.99", 2990000L, "No Ads", "CNY", ProductType.IN_APP)))
                .build();
        // No idle follows here, unlike the first manager: the products were passed in at build
        // time and the list is read straight away.
        xiaomi.updateProductsList();
        for (ProductInfo product : xiaomi.getProductsList()) System.out.println("Xiaomi product: " + product.toBuilderString());
        xiaomi.logOnMiCenter();
        xiaomi.requestPurchase("no_ads", activity);
        // Lets the second purchase outcome reach its listener before run returns, so that line
        // prints within this part.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns a listener that only prints: each callback writes the label, the callback name and
     * its value on one line, e.g. "Amazon onBillingStarted: true".
     */
    private static BillingListener listener(String store) {
        return new BillingListener() {
            @Override public void onBillingStarted(boolean success) { print("onBillingStarted", success); }
            @Override public void onProductsUpdateFinished(boolean success) { print("onProductsUpdateFinished", success); }
            @Override public void onPurchasesUpdateFinished(boolean success) { print("onPurchasesUpdateFinished", success); }
            // The value is the sku and the result joined by a space; a null info here would throw
            // instead of printing.
            @Override public void onPurchaseFinished(PurchaseInfo info, PurchaseResult result) { print("onPurchaseFinished", info.getSku() + " " + result); }
            @Override public void onConsumeFinished(ConsumeInfo info, boolean success) { print("onConsumeFinished", info + " " + success); }
            @Override public void onSubscriptionExpirationUpdated(PurchaseInfo info) { print("onSubscriptionExpirationUpdated", info.getSku()); }
            @Override public void onRefundProduct(String productId) { print("onRefundProduct", productId); }
            @Override public void onCancelProduct(String productId) { print("onCancelProduct", productId); }
            @Override public void onException(Exception e) { print("onException", e); }

            // store is captured from the enclosing call, so each listener keeps its own label; the
            // value goes through string concatenation, so null prints as "null".
            private void print(String call, Object value) { System.out.println(store + " " + call + ": " + value); }
        };
    }
}
