// Stand-in for Google Play Billing's Purchase (com.android.billingclient.api), written from its callers in this tree.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject parsed;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.parsed = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public List<String> getProducts() {
        // Reads only productId, not Play's productIds array, so the list always holds one entry.
        return Collections.singletonList(parsed.optString("productId"));
    }

    public boolean isAutoRenewing() {
        return parsed.optBoolean("autoRenewing");
    }
}
