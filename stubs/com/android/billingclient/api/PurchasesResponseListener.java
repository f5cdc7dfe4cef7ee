// Stand-in for Google Play Billing's PurchasesResponseListener (com.android.billingclient.api), written from its callers in this tree.
package com.android.billingclient.api;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, java.util.List<Purchase> purchases);
}
