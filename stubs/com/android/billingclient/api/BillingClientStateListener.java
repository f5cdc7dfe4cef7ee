// Stand-in for Google Play Billing's BillingClientStateListener (com.android.billingclient.api), written from its callers in this tree.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
