package com.samsungapps.plasma;

/**
 * Stand-in for Samsung Apps in-app purchase v1 "Plasma" (a billing service, not served): an item
 * that has been bought.
 */
public class PurchasedItemInformation {
    private final String itemId;

    public PurchasedItemInformation(String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }
}
