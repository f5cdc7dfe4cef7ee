// Stand-in for the Amazon in-app purchasing SDK (com.amazon.device.iap.model): the answer to purchase.
package com.amazon.device.iap.model;

/**
 * No RequestId or UserData here, unlike the real one.
 */
public final class PurchaseResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED }

    private final RequestStatus requestStatus;
    private final Receipt receipt;

    public PurchaseResponse(RequestStatus requestStatus, Receipt receipt) {
        this.requestStatus = requestStatus;
        this.receipt = receipt;
    }

    public RequestStatus getRequestStatus() { return requestStatus; }

    public Receipt getReceipt() { return receipt; }
}
