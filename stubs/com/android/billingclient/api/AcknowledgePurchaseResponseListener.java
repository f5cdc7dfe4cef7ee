// Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener (com.android.billingclient.api), written from its callers in this tree.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
