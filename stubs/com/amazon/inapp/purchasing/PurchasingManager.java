package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Amazon In-App Purchasing v1 (a billing service, not served). It answers unpaid:
 * no purchase succeeds. Answers reach the registered observer on the main thread, as the store's
 * did.
 */
public final class PurchasingManager {
    private static BasePurchasingObserver observer;
    private static int lastRequestId;

    private PurchasingManager() {}

    /** A null observer unregisters; a new one is told that the (sandbox) store is there. */
    public static void registerObserver(BasePurchasingObserver newObserver) {
        observer = newObserver;
        if (newObserver != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (observer != null) observer.onSdkAvailable(true);
                }
            });
        }
    }

    /** No user is signed in to a store here, so no user id is ever answered. */
    public static String initiateGetUserIdRequest() {
        return nextRequestId();
    }

    /** Every purchase fails: the observer gets FAILED with no receipt. */
    public static String initiatePurchaseRequest(String sku) {
        String requestId = nextRequestId();
        post(new Runnable() {
            @Override
            public void run() {
                if (observer != null) {
                    observer.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.FAILED, null));
                }
            }
        });
        return requestId;
    }

    private static synchronized String nextRequestId() {
        return String.valueOf(++lastRequestId);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
