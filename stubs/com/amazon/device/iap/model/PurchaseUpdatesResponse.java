// Stand-in for the Amazon in-app purchasing SDK (com.amazon.device.iap.model): the answer to getPurchaseUpdates.
package com.amazon.device.iap.model;

import java.util.List;

public final class PurchaseUpdatesResponse {
    /**
     * No NOT_SUPPORTED status or hasMore(), unlike the Amazon SDK's response.
     */
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestStatus requestStatus;
    private final List<Receipt> receipts;

    public PurchaseUpdatesResponse(RequestStatus requestStatus, List<Receipt> receipts) {
        this.requestStatus = requestStatus;
        this.receipts = receipts;
    }

    public RequestStatus getRequestStatus() { return requestStatus; }

    public List<Receipt> getReceipts() { return receipts; }
}
