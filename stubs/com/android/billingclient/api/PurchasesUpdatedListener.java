// Stand-in for Google Play Billing's PurchasesUpdatedListener (com.android.billingclient.api), written from its callers in this tree.
package com.android.billingclient.api;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, java.util.List<Purchase> purchases);
}
