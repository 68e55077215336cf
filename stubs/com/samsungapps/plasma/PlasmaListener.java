package com.samsungapps.plasma;

import java.util.ArrayList;

/**
 * Stand-in for Samsung Apps in-app purchase v1 "Plasma" (a billing service, not served): the
 * callbacks Plasma calls on the main thread. Status 0 means success.
 */
public interface PlasmaListener {
    void onItemInformationListReceived(int transactionId, int statusCode, ArrayList<ItemInformation> itemInformationList);

    void onPurchasedItemInformationListReceived(int transactionId, int statusCode, ArrayList<PurchasedItemInformation> purchasedItemInformationList);

    void onPurchaseItemInitialized(int transactionId, int statusCode, PurchaseTicket purchaseTicket);

    void onPurchaseItemFinished(int transactionId, int statusCode, PurchasedItemInformation purchasedItemInformation);
}
