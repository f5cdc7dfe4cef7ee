// Stand-in for Google Play Billing's BillingClient (com.android.billingclient.api), written from its callers in
// this tree. It talks to the PlayStore stand-in; answers come back on the stand-in's own thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ConnectionState {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTING = 1;
        public static final int CONNECTED = 2;

        private ConnectionState() {
        }
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
        public static final String PRODUCT_DETAILS = "productDetails";

        private FeatureType() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = ProductType.INAPP;
        public static final String SUBS = ProductType.SUBS;

        private SkuType() {
        }
    }

    private final ExecutorService service = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "play-billing-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private final String packageName;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile int connectionState = ConnectionState.DISCONNECTED;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.packageName = context.getPackageName();
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds with a null listener and without enablePendingPurchases. Play Billing's build
         * throws in both cases.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "Play billing stand-in answered " + code);
    }

    public void startConnection(BillingClientStateListener listener) {
        // This always reaches CONNECTED and answers OK. Play Billing can fail setup or later call
        // onBillingServiceDisconnected, and this stub never does.
        connectionState = ConnectionState.CONNECTING;
        service.execute(() -> {
            connectionState = ConnectionState.CONNECTED;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public boolean isReady() {
        return connectionState == ConnectionState.CONNECTED;
    }

    public int getConnectionState() {
        return connectionState;
    }

    /** Answers from the stand-in's feature list, also before the connection is set up (the factories ask then). */
    public BillingResult isFeatureSupported(String feature) {
        // Play Billing answers SERVICE_DISCONNECTED here while the client isn't ready; this stub
        // answers from a fixed list whatever the connection state.
        return result(FeatureType.SUBSCRIPTIONS.equals(feature) || FeatureType.PRODUCT_DETAILS.equals(feature)
                ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        service.execute(() -> {
            if (!isReady()) {
                listener.onProductDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), new java.util.ArrayList<>());
            } else {
                listener.onProductDetailsResponse(result(BillingResponseCode.OK), PlayStore.productDetails(params.products));
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        service.execute(() -> {
            if (!isReady()) {
                listener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
            } else {
                listener.onSkuDetailsResponse(result(BillingResponseCode.OK), PlayStore.skuDetails(params.skus, params.type));
            }
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        service.execute(() -> {
            if (!isReady()) {
                listener.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), new java.util.ArrayList<>());
            } else {
                listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), PlayStore.purchases(params.productType));
            }
        });
    }

    /**
     * Starts the flow and answers OK when it could start; the flow's end reaches the PurchasesUpdatedListener.
     */
    @SuppressWarnings("unchecked")
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        String[] product = params.productIdAndType();
        if (product == null) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "No product details set on the flow");
        }
        String oldToken = params.subscriptionUpdateParams == null ? null : params.subscriptionUpdateParams.oldPurchaseToken;
        // The activity is ignored and no purchase screen appears, whereas Play Billing opens its
        // own purchase screen over it.
        service.execute(() -> {
            Object[] answer = PlayStore.buy(packageName, product[0], product[1], oldToken);
            purchasesUpdatedListener.onPurchasesUpdated(result((Integer) answer[0]), (List<Purchase>) answer[1]);
        });
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        // There is no readiness check here or in consumeAsync, unlike the query methods. Play
        // Billing answers SERVICE_DISCONNECTED when the client isn't connected.
        service.execute(() -> listener.onAcknowledgePurchaseResponse(result(PlayStore.acknowledge(params.purchaseToken))));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        service.execute(() -> listener.onConsumeResponse(result(PlayStore.consume(params.purchaseToken)), params.purchaseToken));
    }
}
