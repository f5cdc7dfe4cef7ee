// Stand-in for the Flexion store app that the SDK in com.solsalor.fdk talks to: its item catalogue
// (given by the test or the example), its channel and the purchases it holds as paid but not yet
// finished. Its screens are StoreActivity. It answers unpaid: a purchase ends cancelled unless the
// test's own pay() call paid it.
package flexionstore;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FlexionStoreApp {

  static final Map<String, Bundle> catalogue = new LinkedHashMap<>();
  /** Item id to whether its payment is still pending, for the next purchase of that item. */
  static final Map<String, Boolean> payments = new HashMap<>();
  static final Map<String, Bundle> unfinished = new LinkedHashMap<>();

  private FlexionStoreApp() {
  }

  public static void addItem(String id, String title, String price, long priceAmountMicros,
      String priceCurrencyCode) {
    Bundle item = new Bundle();
    item.putString("id", id);
    item.putString("title", title);
    item.putString("price", price);
    item.putLong("priceAmountMicros", priceAmountMicros);
    item.putString("priceCurrencyCode", priceCurrencyCode);
    catalogue.put(id, item);
  }

  /** Pays the next purchase of the item; with pending, the payment is started but not done. */
  public static void pay(String itemId, boolean pending) {
    payments.put(itemId, pending);
  }

  /** This store is a test store. */
  public static String getChannelName() {
    return "test_mode";
  }

  public static Uri getStorePageUri(Context context) {
    return Uri.parse("flexionstore://details?id=" + context.getPackageName());
  }

  public static Intent startupIntent(Context context) {
    return new Intent(context, StoreActivity.class);
  }

  public static Intent purchaseIntent(Context context, String itemId, String developerPayload) {
    return new Intent(context, StoreActivity.class)
        .putExtra("itemId", itemId)
        .putExtra("developerPayload", developerPayload);
  }

  /** The catalogue items among the ids; ids the store does not sell are left out. */
  public static List<Bundle> items(List<String> ids) {
    List<Bundle> items = new ArrayList<>();
    for (String id : ids) {
      if (catalogue.containsKey(id)) {
        items.add(catalogue.get(id));
      }
    }
    return items;
  }

  public static List<Bundle> purchases() {
    return new ArrayList<>(unfinished.values());
  }

  public static void finish(String orderId) {
    unfinished.remove(orderId);
  }
}
