// Stand-in for the Amazon in-app purchasing SDK (com.amazon.device.iap.model): the answer to getProductData.
package com.amazon.device.iap.model;

import java.util.Map;

public final class ProductDataResponse {
    /**
     * No NOT_SUPPORTED status here, unlike the Amazon SDK's enum.
     */
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestStatus requestStatus;
    private final Map<String, Product> productData;

    public ProductDataResponse(RequestStatus requestStatus, Map<String, Product> productData) {
        this.requestStatus = requestStatus;
        this.productData = productData;
    }

    public RequestStatus getRequestStatus() { return requestStatus; }

    public Map<String, Product> getProductData() { return productData; }
}
