// Stand-in for the Google Play store that answers the com.android.billingclient.api stand-in: it keeps the
// product catalogue a test or the example gives it and the purchases owned on this device. It answers unpaid:
// a billing flow ends USER_CANCELED unless the test has called payNextPurchase, whose key signs the purchase.
package com.android.billingclient.api;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlayStore {
    private static final Map<String, String[]> catalogue = new LinkedHashMap<>();
    private static final List<Owned> owned = new ArrayList<>();
    private static PrivateKey nextPayment;
    private static int orderCount;

    private PlayStore() {
    }

    /** Adds a product (productType "inapp" or "subs") to the catalogue the store serves. */
    public static synchronized void addProduct(String productId, String productType, String title,
                                               String formattedPrice, long priceAmountMicros, String currencyCode) {
        catalogue.put(productId, new String[]{productType, title, formattedPrice,
                Long.toString(priceAmountMicros), currencyCode});
    }

    /** The next billing flow is paid; its purchase is signed (SHA1withRSA) with this key. */
    public static synchronized void payNextPurchase(PrivateKey signingKey) {
        nextPayment = signingKey;
    }

    /** Sets the state (0 purchased, 1 cancelled, 2 refunded) of the owned purchase of a product. */
    public static synchronized void setPurchaseState(String productId, int purchaseState) {
        for (Owned purchase : owned) {
            if (purchase.productId.equals(productId)) {
                purchase.purchaseState = purchaseState;
            }
        }
    }

    /** Empties the catalogue and the owned purchases. */
    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        nextPayment = null;
    }

    static synchronized List<ProductDetails> productDetails(List<QueryProductDetailsParams.Product> products) {
        List<ProductDetails> result = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : products) {
            String[] entry = catalogue.get(product.productId);
            if (entry != null && entry[0].equals(product.productType)) {
                result.add(new ProductDetails(product.productId, entry[0], entry[1], entry[2],
                        Long.parseLong(entry[3]), entry[4]));
            }
        }
        return result;
    }

    static synchronized List<SkuDetails> skuDetails(List<String> skus, String type) {
        List<SkuDetails> result = new ArrayList<>();
        for (String sku : skus) {
            String[] entry = catalogue.get(sku);
            if (entry != null && entry[0].equals(type)) {
                result.add(new SkuDetails(sku, entry[0], entry[1], entry[2], Long.parseLong(entry[3]), entry[4]));
            }
        }
        return result;
    }

    static synchronized List<Purchase> purchases(String productType) {
        List<Purchase> result = new ArrayList<>();
        for (Owned purchase : owned) {
            if (purchase.productType.equals(productType)) {
                result.add(purchase.toPurchase());
            }
        }
        return result;
    }

    /**
     * Ends a billing flow: an owned one-time product answers ITEM_ALREADY_OWNED, an unpaid flow USER_CANCELED,
     * a paid one OK with the new signed purchase (a subscription replaces the purchase of the old token).
     */
    static synchronized Object[] buy(String packageName, String productId, String productType, String oldToken) {
        for (Owned purchase : owned) {
            if (purchase.productId.equals(productId)) {
                return new Object[]{BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, null};
            }
        }
        if (nextPayment == null) {
            return new Object[]{BillingClient.BillingResponseCode.USER_CANCELED, null};
        }
        if (oldToken != null) {
            owned.remove(find(oldToken));
        }
        Owned purchase = new Owned(packageName, productId, productType, nextPayment);
        nextPayment = null;
        owned.add(purchase);
        List<Purchase> purchases = new ArrayList<>();
        purchases.add(purchase.toPurchase());
        return new Object[]{BillingClient.BillingResponseCode.OK, purchases};
    }

    static synchronized int consume(String token) {
        Owned purchase = find(token);
        if (purchase == null || !purchase.productType.equals(BillingClient.ProductType.INAPP)) {
            return BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
        }
        owned.remove(purchase);
        return BillingClient.BillingResponseCode.OK;
    }

    static synchronized int acknowledge(String token) {
        Owned purchase = find(token);
        if (purchase == null) {
            return BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
        }
        purchase.acknowledged = true;
        return BillingClient.BillingResponseCode.OK;
    }

    private static Owned find(String token) {
        for (Owned purchase : owned) {
            if (purchase.token.equals(token)) {
                return purchase;
            }
        }
        return null;
    }

    private static final class Owned {
        final String packageName;
        final String productId;
        final String productType;
        final PrivateKey signingKey;
        final String orderId;
        final String token = UUID.randomUUID().toString();
        final long purchaseTime = System.currentTimeMillis();
        int purchaseState;
        boolean acknowledged;

        Owned(String packageName, String productId, String productType, PrivateKey signingKey) {
            this.packageName = packageName;
            this.productId = productId;
            this.productType = productType;
            this.signingKey = signingKey;
            this.orderId = String.format("GPA.0000-0000-0000-%05d", ++orderCount);
        }

        /** The purchase as the store reports it now, signed again because its state may have changed. */
        Purchase toPurchase() {
            try {
                String json = new JSONObject()
                        .put("orderId", orderId)
                        .put("packageName", packageName)
                        .put("productId", productId)
                        .put("purchaseTime", purchaseTime)
                        .put("purchaseState", purchaseState)
                        .put("purchaseToken", token)
                        .put("acknowledged", acknowledged)
                        .put("autoRenewing", productType.equals(BillingClient.ProductType.SUBS))
                        .toString();
                Signature signer = Signature.getInstance("SHA1withRSA");
                signer.initSign(signingKey);
                signer.update(json.getBytes(StandardCharsets.UTF_8));
                return new Purchase(json, Base64.getEncoder().encodeToString(signer.sign()));
            } catch (JSONException | java.security.GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
