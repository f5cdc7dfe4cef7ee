// Stand-in for the screens of the Flexion store app (see FlexionStoreApp): the startup screen,
// which the user goes through, and the purchase screen, which answers at once: an item it does not
// sell is an error, an unpaid purchase is cancelled, a paid one comes back as the purchase
// (unsigned: the stand-in has no signing key).
package flexionstore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;

public class StoreActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String itemId = getIntent().getStringExtra("itemId");
    if (itemId == null) {
      setResult(RESULT_OK);
    } else if (!FlexionStoreApp.catalogue.containsKey(itemId)) {
      setResult(RESULT_FIRST_USER, new Intent().putExtra("error", "Item " + itemId + " is not sold."));
    } else if (!FlexionStoreApp.payments.containsKey(itemId)) {
      setResult(RESULT_CANCELED);
    } else {
      boolean pending = FlexionStoreApp.payments.remove(itemId);
      Bundle purchase = new Bundle();
      purchase.putString("orderId", UUID.randomUUID().toString());
      purchase.putString("itemId", itemId);
      purchase.putLong("purchaseTime", System.currentTimeMillis());
      purchase.putBoolean("pending", pending);
      purchase.putString("purchaseJson", new JSONObject(Map.of("orderId", purchase.getString("orderId"),
          "itemId", itemId, "purchaseTime", purchase.getLong("purchaseTime"), "pending", pending,
          "developerPayload", getIntent().getStringExtra("developerPayload"))).toString());
      if (!pending) {
        FlexionStoreApp.unfinished.put(purchase.getString("orderId"), purchase);
      }
      setResult(RESULT_OK, new Intent().putExtras(purchase));
    }
    finish();
  }
}
