/*
 * One product line of a purchase: IDs, texts, thumbnail, and integer price and quantity. The one
 * constructor sets every field, and all fields stay public and mutable.
 */
package com.bravivio.androidsdk.dataclasses;

public class PaymentItem {
    public String productId;
    public String productName;
    public int price;
    public int quantity;
    public String description;
    public String thumbnailUrl;

    public PaymentItem(String productId, String productName, int price, int quantity, String description, String thumbnailUrl) {
        this.productId = productId;
        this.productName = productName;
        this.price = price;
        this.quantity = quantity;
        this.description = description;
        this.thumbnailUrl = thumbnailUrl;
    }
}
