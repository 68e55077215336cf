/*
 * Base for receivers of billing answers, each bound to one activity and one handler.
 * ResponseHandler calls post to run every callback on the handler's thread. It calls
 * startBuyPageActivity directly, from the calling thread, to open checkout from the stored
 * activity. Subclasses implement the four callbacks.
 */
package com.jalreza.android.schedule.service.in_app_purchases;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

/**
 * Receives the answers of the billing service, through ResponseHandler, on the handler's thread.
 */
public abstract class PurchaseObserver {

    private final Activity mActivity;
    private final Handler mHandler;

    public PurchaseObserver(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
    }

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload);

    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);

    /**
     * ResponseHandler wraps each callback in a runnable, so subclasses always receive answers on
     * the handler's thread and never on the caller's.
     */
    void post(Runnable runnable) {
        mHandler.post(runnable);
    }

    /** Opens Google Play's checkout page for a purchase request. */
    void startBuyPageActivity(PendingIntent buyPage) {
        // A failed send is only logged, and no callback tells the subclass that the buy page never
        // opened.
        try {
            mActivity.startIntentSender(buyPage.getIntentSender(), new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Log.e("PurchaseObserver", "cannot open the buy page", e);
        }
    }
}
