// Stand-in for the Amazon in-app purchasing SDK (com.amazon.device.iap.model): the receipt of a purchase.
package com.amazon.device.iap.model;

import java.util.Date;

public final class Receipt {
    private final String receiptId;
    private final String sku;
    private final Date purchaseDate;
    /**
     * A flag here; Amazon's receipt derives isCanceled from a cancel date.
     */
    private final boolean canceled;

    public Receipt(String receiptId, String sku, Date purchaseDate, boolean canceled) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.purchaseDate = purchaseDate;
        this.canceled = canceled;
    }

    public String getReceiptId() { return receiptId; }

    public String getSku() { return sku; }

    public Date getPurchaseDate() { return purchaseDate; }

    public boolean isCanceled() { return canceled; }
}
