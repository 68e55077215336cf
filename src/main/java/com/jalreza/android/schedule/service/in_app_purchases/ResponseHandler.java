/*
 * Holds a single process-wide observer in a static field and drops every answer while that field
 * is null. register replaces the observer. unregister clears it only when given the same observer,
 * so an older observer that unregisters late leaves a newer registration in place. Each answer
 * method reads the field under the class lock. Three of them post to the observer's handler;
 * buyPageIntentResponse opens the page at once on the calling thread.
 */
package com.jalreza.android.schedule.service.in_app_purchases;

import android.app.PendingIntent;

/**
 * Hands the answers of BillingService to the registered PurchaseObserver.
 */
public class ResponseHandler {

    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    public static synchronized void unregister(PurchaseObserver observer) {
        if (sPurchaseObserver == observer) {
            sPurchaseObserver = null;
        }
    }

    static synchronized void checkBillingSupportedResponse(final boolean supported) {
        // The observer is copied to a final local, so the posted runnable reaches the observer
        // registered now even if unregister runs before it.
        final PurchaseObserver observer = sPurchaseObserver;
        if (observer != null) {
            observer.post(new Runnable() {
                public void run() {
                    observer.onBillingSupported(supported);
                }
            });
        }
    }

    static synchronized void buyPageIntentResponse(PendingIntent buyPage) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.startBuyPageActivity(buyPage);
        }
    }

    /**
     * The overload is chosen by request type: a RequestPurchase reaches onRequestPurchaseResponse
     * and a RestoreTransactions reaches onRestoreTransactionsResponse.
     */
    static synchronized void responseCodeReceived(final BillingService.RequestPurchase request, final Consts.ResponseCode responseCode) {
        final PurchaseObserver observer = sPurchaseObserver;
        if (observer != null) {
            observer.post(new Runnable() {
                public void run() {
                    observer.onRequestPurchaseResponse(request, responseCode);
                }
            });
        }
    }

    static synchronized void responseCodeReceived(final BillingService.RestoreTransactions request, final Consts.ResponseCode responseCode) {
        final PurchaseObserver observer = sPurchaseObserver;
        if (observer != null) {
            observer.post(new Runnable() {
                public void run() {
                    observer.onRestoreTransactionsResponse(request, responseCode);
                }
            });
        }
    }
}
