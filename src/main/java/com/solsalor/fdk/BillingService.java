/*
 * Keeps a map of store items keyed by id, filled from FlexionStoreApp for the definitions' ids,
 * and turns store Bundles into purchase results. A purchase starts through PurchaseBuilder, which
 * later calls onPurchaseFinished so the outcome reaches the listener given at construction.
 * Incomplete purchases are read from the store app on each call, each with its Item taken from the
 * map or fetched singly when absent.
 */
package com.solsalor.fdk;

import android.app.Activity;
import android.os.Bundle;

import com.solsalor.fdk.activity.event.PurchaseFinishedEvent;
import com.solsalor.fdk.step.PurchaseDeveloperPayloadStep;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import flexionstore.FlexionStoreApp;

/**
 * Billing module that FLX creates: the items of the item definitions and the purchases of the
 * store app.
 */
public class BillingService implements BillingServiceInternal {

  private final Activity activity;
  private final ResultHandler<PurchaseResult> purchaseListener;
  /**
   * LinkedHashMap keeps the store's return order for getItems; a repeated id keeps the last Bundle
   * but its first position.
   */
  private final Map<String, Item> items = new LinkedHashMap<>();

  BillingService(Activity activity, List<ItemDefinition> itemDefinitions,
      ResultHandler<PurchaseResult> purchaseListener) {
    this.activity = activity;
    this.purchaseListener = purchaseListener;
    refreshItemDefinitions(itemDefinitions);
  }

  /**
   * Loads the store items again for the given definitions.
   */
  public void refreshItemDefinitions(List<ItemDefinition> itemDefinitions) {
    List<String> itemIds = new ArrayList<>();
    for (ItemDefinition itemDefinition : itemDefinitions) {
      itemIds.add(itemDefinition.getItemId());
    }
    // Clearing first means items not returned for the new ids drop out of getItems.
    items.clear();
    for (Bundle item : FlexionStoreApp.items(itemIds)) {
      items.put(item.getString("id"), new Item(item));
    }
  }

  List<Item> getItems() {
    // A copy, so callers cannot change the map through it.
    return new ArrayList<>(items.values());
  }

  public PurchaseDeveloperPayloadStep purchase(ItemDefinition itemDefinition) {
    return new PurchaseBuilder(activity, this, itemDefinition);
  }

  /**
   * The loaded item, or the store app's own for an item it sells that was not among the loaded ones.
   */
  private Item item(String itemId) {
    Item item = items.get(itemId);
    if (item == null) {
      // A single-id lookup: if several Bundles come back the last wins, and none leaves the result
      // null.
      for (Bundle sold : FlexionStoreApp.items(Collections.singletonList(itemId))) {
        item = new Item(sold);
      }
    }
    return item;
  }

  List<PurchaseResult> getIncompletePurchases() {
    List<PurchaseResult> results = new ArrayList<>();
    for (Bundle purchase : FlexionStoreApp.purchases()) {
      String itemId = purchase.getString("itemId");
      results.add(new PurchaseResult(PurchaseResultCode.INCOMPLETE,
          ItemDefinition.of(ItemType.IN_APP, itemId), new Purchase(purchase, item(itemId)), ""));
    }
    return results;
  }

  @Override
  public void queryIncompletePurchasesInternal(
      ResultHandler<QueryIncompletePurchasesSuccessResult> successHandler,
      ResultHandler<QueryIncompletePurchasesErrorResult> errorHandler) {
    // The flag is process-wide in CoreService; until the store startup flow succeeded only the
    // error handler runs.
    if (!CoreService.startupFlowFinished) {
      errorHandler.handle(new QueryIncompletePurchasesErrorResult("Startup flow not finished."));
      return;
    }
    successHandler.handle(new QueryIncompletePurchasesSuccessResult(getIncompletePurchases()));
  }

  /**
   * Turns what the store purchase screen handed back into a result for the purchase listener.
   */
  void onPurchaseFinished(ItemDefinition itemDefinition, PurchaseFinishedEvent event) {
    Bundle extras = event.getExtras();
    PurchaseResult result;
    // Example: RESULT_OK with pending true in extras gives PENDING and "Payment is pending.";
    // RESULT_OK with no extras falls through to ERROR with "The store handed back no data.".
    if (event.getResultCode() == Activity.RESULT_OK && extras != null) {
      boolean pending = extras.getBoolean("pending");
      result = new PurchaseResult(pending ? PurchaseResultCode.PENDING : PurchaseResultCode.SUCCESS,
          itemDefinition, new Purchase(extras, item(itemDefinition.getItemId())),
          pending ? "Payment is pending." : "");
    } else if (event.getResultCode() == Activity.RESULT_CANCELED) {
      result = new PurchaseResult(PurchaseResultCode.USER_CANCELLED, itemDefinition, null,
          "Purchase cancelled.");
    } else {
      // When extras hold no error entry, the message is null.
      result = new PurchaseResult(PurchaseResultCode.ERROR, itemDefinition, null,
          extras != null ? extras.getString("error") : "The store handed back no data.");
    }
    purchaseListener.handle(result);
  }
}
