/*
 * Takes the item definitions first, then leads to the purchase listener stage.
 */
package com.solsalor.fdk.step;

import com.solsalor.fdk.ItemDefinition;

import java.util.List;

public interface BillingServiceItemDefinitionsStep {
  BillingServicePurchaseListenerStep itemDefinitions(List<ItemDefinition> itemDefinitions);
}
