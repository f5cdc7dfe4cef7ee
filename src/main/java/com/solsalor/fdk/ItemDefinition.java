/*
 * Pairs a type with a store item id, made only through of; BillingService reads just the id to
 * query the store.
 */
package com.solsalor.fdk;

public class ItemDefinition {

  private final ItemType itemType;
  private final String itemId;

  private ItemDefinition(ItemType itemType, String itemId) {
    this.itemType = itemType;
    this.itemId = itemId;
  }

  public static ItemDefinition of(ItemType itemType, String itemId) {
    return new ItemDefinition(itemType, itemId);
  }

  public String getItemId() {
    return itemId;
  }
}
