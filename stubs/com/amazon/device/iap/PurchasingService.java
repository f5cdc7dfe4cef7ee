// Stand-in for the Amazon in-app purchasing SDK (com.amazon.device.iap.PurchasingService).
// A local store: products come from a catalogue a test or the example gives (addProduct); answers are
// posted to the registered listener on the main looper. It answers unpaid: a purchase ends FAILED unless
// a test's own call (payNextPurchase) says the next one is paid. Owned receipts stay until cancelled.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService {
    private static PurchasingListener listener;
    private static final Map<String, Product> catalogue = new HashMap<>();
    private static final Map<String, Receipt> receipts = new LinkedHashMap<>();
    private static final Map<String, FulfillmentResult> fulfilments = new HashMap<>();
    private static int updatesSeen;
    private static boolean paid;
    private static boolean reachable = true;

    private PurchasingService() {}

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    /**
     * Returns nothing here; the real method returns a RequestId that the response carries.
     */
    public static void getProductData(Set<String> skus) {
        Map<String, Product> data = new HashMap<>();
        for (String sku : skus) {
            // Unknown SKUs are dropped silently; the real response also lists them as unavailable.
            if (catalogue.containsKey(sku)) data.put(sku, catalogue.get(sku));
        }
        ProductDataResponse response = new ProductDataResponse(reachable
                ? ProductDataResponse.RequestStatus.SUCCESSFUL : ProductDataResponse.RequestStatus.FAILED, data);
        post(() -> listener.onProductDataResponse(response));
    }

    public static void getPurchaseUpdates(boolean reset) {
        List<Receipt> all = new ArrayList<>(receipts.values());
        List<Receipt> list = reset ? all : all.subList(updatesSeen, all.size());
        updatesSeen = all.size();
        PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(reachable
                ? PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL : PurchaseUpdatesResponse.RequestStatus.FAILED,
                new ArrayList<>(list));
        post(() -> listener.onPurchaseUpdatesResponse(response));
    }

    /**
     * Returns no RequestId and opens no purchase screen, unlike the real method.
     */
    public static void purchase(String sku) {
        PurchaseResponse.RequestStatus status;
        Receipt receipt = null;
        if (!catalogue.containsKey(sku)) {
            status = PurchaseResponse.RequestStatus.INVALID_SKU;
        } else if (ownedUnfulfilled(sku)) {
            status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
        } else if (!reachable || !paid) {
            status = PurchaseResponse.RequestStatus.FAILED;
        } else {
            receipt = new Receipt(UUID.randomUUID().toString(), sku, new Date(), false);
            receipts.put(receipt.getReceiptId(), receipt);
            status = PurchaseResponse.RequestStatus.SUCCESSFUL;
        }
        paid = false;
        PurchaseResponse response = new PurchaseResponse(status, receipt);
        post(() -> listener.onPurchaseResponse(response));
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
        if (receipts.containsKey(receiptId)) fulfilments.put(receiptId, fulfillmentResult);
    }

    private static boolean ownedUnfulfilled(String sku) {
        for (Receipt receipt : receipts.values()) {
            if (receipt.getSku().equals(sku) && !receipt.isCanceled() && !fulfilments.containsKey(receipt.getReceiptId())) {
                return true;
            }
        }
        return false;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // Calls for tests and the example.

    /** Adds a product to the store's catalogue. */
    public static void addProduct(String sku, String title, String price) {
        catalogue.put(sku, new Product(sku, title, price));
    }

    /** The next purchase is paid by the user. */
    public static void payNextPurchase() {
        paid = true;
    }

    /** The store cancels an owned receipt (e.g. a refund); the next purchase updates report it cancelled. */
    public static void cancelReceipt(String receiptId) {
        Receipt receipt = receipts.get(receiptId);
        receipts.put(receiptId, new Receipt(receiptId, receipt.getSku(), receipt.getPurchaseDate(), true));
    }

    /** The fulfilment the app reported for a receipt, or null. */
    public static FulfillmentResult getFulfillment(String receiptId) {
        return fulfilments.get(receiptId);
    }

    /** With false every request answers FAILED, as when the store can't be reached. */
    public static void setReachable(boolean isReachable) {
        reachable = isReachable;
    }

    /** Empties the store. */
    public static void reset() {
        listener = null;
        catalogue.clear();
        receipts.clear();
        fulfilments.clear();
        updatesSeen = 0;
        paid = false;
        reachable = true;
    }
}
