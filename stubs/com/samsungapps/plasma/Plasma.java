package com.samsungapps.plasma;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Stand-in for Samsung Apps in-app purchase v1 "Plasma" (a billing service, not served). It
 * answers unpaid: nothing has been bought, and every purchase ends cancelled (status 100).
 * Answers reach the listener on the main thread.
 */
public class Plasma {
    static final int STATUS_OK = 0;
    static final int STATUS_CANCELED = 100;

    private PlasmaListener listener;

    public Plasma(String itemGroupId, Activity activity) {}

    public void setPlasmaListener(PlasmaListener listener) {
        this.listener = listener;
    }

    public void setDeveloperFlag(int flag) {}

    public void requestPurchasedItemInformationList(final int transactionId, int startNum, int endNum) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPurchasedItemInformationListReceived(transactionId, STATUS_OK, new ArrayList<PurchasedItemInformation>());
                }
            }
        });
    }

    public void requestPurchaseItem(final int transactionId, String itemId) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onPurchaseItemFinished(transactionId, STATUS_CANCELED, null);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
