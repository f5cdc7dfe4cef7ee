import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.beltatia.platform.services.analytics.AnalyticsManager;
import com.beltatia.platform_unity.services.analytics.AnalyticsWrapper;
import com.beltatia.platform_unity.services.purchases.UnityPurchasesWrapper;
import com.solsalor.fdk.activity.FlexionProxyActivity;

import flexionstore.FlexionStoreApp;
import flexionstore.StoreActivity;

import org.robolectric.Robolectric;

/**
 * The game's part for the Flexion store: it starts the store with two products (the store's
 * startup screen shows once), lists them, tries one purchase that nobody pays, so it ends
 * cancelled, and asks for the store page. UnityPlayer prints every UnitySendMessage.
 * It needs UnityPurchasesWrapper not yet initialized with another store.
 */
class FlexionPart {

    static void run(Activity activity) throws Exception {
        // Fills AnalyticsWrapper.instance only when it is empty, reusing AnalyticsManager.instance
        // when there is one.
        if (AnalyticsWrapper.instance == null) {
            AnalyticsWrapper.instance = AnalyticsManager.instance != null
                    ? AnalyticsManager.instance : AnalyticsManager.init(activity).finishInit();
        }
        // The store stand-in's catalogue.
        FlexionStoreApp.addItem("flexion_gems", "100 Gems", "$0.99", 990000, "USD");
        // The amount is the price in millionths: 2.99 × 1,000,000 = 2990000.
        FlexionStoreApp.addItem("flexion_no_ads", "No Ads", "$2.99", 2990000, "USD");

        UnityPurchasesWrapper.initWithFlexion(activity,
                new String[] {"flexion_gems", "flexion_no_ads"}, false, "example-device");
        // Each call that starts the proxy activity, init here and buyProduct below, is followed at
        // once by openStoreScreen, which takes the next started activity.
        openStoreScreen(activity);
        System.out.println("Flexion getProductsList: " + UnityPurchasesWrapper.getProductsList());

        UnityPurchasesWrapper.buyProduct(activity, "flexion_gems", "example_shop");
        openStoreScreen(activity);
        System.out.println("Flexion getStoreUrl: " + UnityPurchasesWrapper.getStoreUrl());
    }

    /**
     * Android's part: opens the FlexionProxyActivity the SDK started and the store screen it starts
     * for a result, and hands the screen's answer back.
     */
    private static void openStoreScreen(Activity activity) {
        // getNextStartedActivity takes the oldest started activity not yet taken, so calls must
        // match the SDK's starts one for one.
        Activity proxy = Robolectric.buildActivity(FlexionProxyActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        Intent screen = shadowOf(proxy).getNextStartedActivityForResult().intent;
        Activity store = Robolectric.buildActivity(StoreActivity.class, screen).setup().get();
        // Hands the store screen's result code and intent to the proxy, as the system would when a
        // started-for-result activity finishes.
        shadowOf(proxy).receiveResult(screen, shadowOf(store).getResultCode(),
                shadowOf(store).getResultIntent());
    }
}
