/*
 * Robolectric tests that drive the SDK's builder calls (initialising the application, the startup
 * flow, creating a billing service, buying, and querying incomplete purchases) and check what
 * their callbacks deliver. Each success value or error message goes into the shared results list
 * in arrival order, so the assertions read it by position. openScreens plays the system's part
 * after a call that opens screens: it builds the proxy activity from the started intent, then
 * either cancels or runs the store screen and feeds that screen's answer back. Static SDK state
 * outlives a single test, which is why one test resets it first.
 */
package com.solsalor.fdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.solsalor.fdk.activity.FlexionProxyActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import flexionstore.FlexionStoreApp;
import flexionstore.StoreActivity;

@RunWith(RobolectricTestRunner.class)
public class FLXTest {

  /**
   * setup() runs the activity through create, start and resume. JUnit builds a new test instance
   * for each test method, so every test gets its own host activity and an empty results list.
   */
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  /**
   * Tests read entries by position, so one extra or missing callback shifts every index they
   * assert on.
   */
  private final List<Object> results = new ArrayList<>();

  /**
   * Plays Android's part: opens the FlexionProxyActivity the SDK started and the store screen it
   * starts for a result, and hands the screen's answer back, or RESULT_CANCELED when the user backs
   * out.
   */
  public static void openScreens(Activity activity, boolean back) {
    // This pops the intent the SDK started from the host activity, so the SDK call that opens the
    // proxy has to come before this method.
    Intent proxyIntent = shadowOf(activity).getNextStartedActivity();
    Activity proxy = Robolectric.buildActivity(FlexionProxyActivity.class, proxyIntent).setup().get();
    // The proxy's start-up has already asked for the store screen with a result. Passing this same
    // intent to receiveResult lets Robolectric match the answer to that pending request.
    Intent screen = shadowOf(proxy).getNextStartedActivityForResult().intent;
    // When backing out no store screen is built, and store is then never read.
    Activity store = back ? proxy : Robolectric.buildActivity(StoreActivity.class, screen).setup().get();
    // Backing out sends RESULT_CANCELED (0) with no data. That 0 is the code that appears in the
    // "Startup flow ended with result code 0" message asserted below.
    shadowOf(proxy).receiveResult(screen, back ? Activity.RESULT_CANCELED : shadowOf(store).getResultCode(),
        back ? null : shadowOf(store).getResultIntent());
  }

  /**
   * The flow completes only after openScreens returns the screens' answer, so its success value or
   * error message lands in results during that call.
   */
  private void startupFlow(boolean back) {
    FLX.initStartupFlow().activity(activity).onSuccess(results::add)
        .onError(e -> results.add(e.message())).start();
    openScreens(activity, back);
  }

  private BillingService createBillingService() {
    FLX.createBillingService(activity)
        .itemDefinitions(List.of(ItemDefinition.of(ItemType.IN_APP, "gems"),
            ItemDefinition.of(ItemType.IN_APP, "unsold")))
        .purchaseListener(results::add).onSuccess(results::add)
        .onError(e -> results.add(e.message())).start();
    // The last entry is read right after start(), so this expects the callback to have run by the
    // time start() returns; an error message there yields null.
    return results.get(results.size() - 1) instanceof BillingServiceSuccessResult
        ? ((BillingServiceSuccessResult) results.get(results.size() - 1)).getBillingService() : null;
  }

  private List<PurchaseResult> queryIncompletePurchases(BillingService billingService) {
    List<PurchaseResult> purchases = new ArrayList<>();
    // Errors go to the shared results list, not to purchases, so a refused query returns an empty
    // list and leaves its message in results.
    new QueryIncompletePurchasesBuilder(billingService)
        .onSuccess(result -> purchases.addAll(result.getPurchases()))
        .onError(e -> results.add(e.message())).start();
    return purchases;
  }

  @Test
  public void paidPurchaseIsIncompleteUntilFinished() {
    // The price in micros is 1,990,000, which divided by 1,000,000 gives the 1.99 shown in the
    // price string.
    FlexionStoreApp.addItem("gems", "Gems", "$1.99", 1990000, "USD");
    FLX.initApplication().context(activity).onSuccess(results::add).onError(null).start();
    startupFlow(false);
    BillingService billingService = createBillingService();
    // Index 2 follows the init entry (0) and the startup flow entry (1). Only "gems" was added to
    // the store, so of the two definitions only that item comes back.
    BillingServiceSuccessResult created = (BillingServiceSuccessResult) results.get(2);
    assertEquals(1, created.getItems().size());
    assertEquals(1990000, created.getItems().get(0).getPriceAmountMicros());

    FlexionStoreApp.pay("gems", false);
    billingService.purchase(ItemDefinition.of(ItemType.IN_APP, "gems")).developerPayload("")
        .onSuccess(results::add).onError(null).start();
    // The purchase opens the proxy and store screen again, so its result is only in results after
    // this call.
    openScreens(activity, false);
    PurchaseResult bought = (PurchaseResult) results.get(4);
    assertEquals(PurchaseResultCode.SUCCESS, bought.getResultCode());
    assertEquals("USD", bought.getPurchase().getItem().getPriceCurrencyCode());

    // The paid purchase is reported as incomplete under the same order id until finishTransaction,
    // after which the query finds nothing.
    List<PurchaseResult> incomplete = queryIncompletePurchases(billingService);
    assertEquals(PurchaseResultCode.INCOMPLETE, incomplete.get(0).getResultCode());
    assertEquals(bought.getPurchase().getOrderId(), incomplete.get(0).getPurchase().getOrderId());
    incomplete.get(0).finishTransaction();
    assertEquals(0, queryIncompletePurchases(billingService).size());
  }

  @Test
  public void billingIsRefusedAfterTheUserLeavesTheStartupFlow() {
    startupFlow(false);
    BillingService billingService = createBillingService();
    // Clearing here leaves only the messages caused after the user backs out.
    results.clear();
    startupFlow(true);
    createBillingService();
    queryIncompletePurchases(billingService);
    billingService.purchase(ItemDefinition.of(ItemType.IN_APP, "gems")).developerPayload("")
        .onSuccess(results::add).onError(e -> results.add(e.message())).start();
    // After the user cancels a later startup flow, creating a new service, querying and buying are
    // all refused, and that includes the service created while the earlier flow had succeeded.
    assertEquals(List.of("Startup flow ended with result code 0", "Startup flow not finished.",
        "Startup flow not finished.", "Startup flow not finished."), results);
  }

  @Test
  public void channelIsKnownOnceTheApplicationIsInitialized() throws slho {
    // The flag is static and may already be set by an earlier test in the same JVM, so it is
    // cleared to force the exception before initialisation.
    CoreService.applicationInitialized = false;
    assertThrows(slho.class, () -> FLX.getCurrentChannelInfo(activity));
    FLX.initApplication().context(activity).onSuccess(null).onError(null).start();
    ChannelInfo channel = FLX.getCurrentChannelInfo(activity);
    assertEquals("test_mode", channel.getChannelName());
    assertEquals("flexionstore://details?id=com.beltatia.platform", channel.getStorePageUri().toString());
  }
}
