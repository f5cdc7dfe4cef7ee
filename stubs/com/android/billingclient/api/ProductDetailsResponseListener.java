// Stand-in for Google Play Billing's ProductDetailsResponseListener (com.android.billingclient.api), written from its callers in this tree.
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, java.util.List<ProductDetails> productDetailsList);
}
