package com.amazon.inapp.purchasing;

import android.content.Context;

/**
 * Stand-in for Amazon In-App Purchasing v1 (a billing service, not served): the observer base
 * class whose callbacks PurchasingManager calls on the main thread. Every callback is empty here.
 */
public abstract class BasePurchasingObserver {
    protected final Context context;

    public BasePurchasingObserver(Context context) {
        this.context = context;
    }

    public void onSdkAvailable(boolean isSandboxMode) {}

    public void onItemDataResponse(ItemDataResponse itemDataResponse) {}

    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {}

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {}
}
