// Stand-in for the Amazon in-app purchasing SDK (com.amazon.device.iap.model): a catalogue product.
package com.amazon.device.iap.model;

/**
 * Keeps only SKU, title and price; the real Product has more.
 */
public final class Product {
    private final String sku;
    private final String title;
    private final String price;

    public Product(String sku, String title, String price) {
        this.sku = sku;
        this.title = title;
        this.price = price;
    }

    public String getSku() { return sku; }

    public String getTitle() { return title; }

    public String getPrice() { return price; }
}
