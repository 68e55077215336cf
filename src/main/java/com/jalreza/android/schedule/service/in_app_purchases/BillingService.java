/*
 * Each request is a BillingRequest subclass that builds its Bundle through makeRequestBundle. run
 * sends it with sendBillingRequest and passes the reply to responseReceived, then
 * responseCodeReceived, which forward to ResponseHandler. send runs a request at once when a
 * binder is held; otherwise it queues the request in mPendingRequests and binds, and
 * onServiceConnected runs the queue oldest first. setContext must be called before any request,
 * because binding and every request bundle use mContext rather than the service's own context.
 */
package com.jalreza.android.schedule.service.in_app_purchases;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.security.SecureRandom;
import java.util.LinkedList;

/**
 * Sends the app's requests to Google Play's in-app billing (version 2) service and hands its
 * answers to ResponseHandler. Requests wait until the service is bound. Where Google Play's
 * billing service is not on the device, billing is reported as unsupported.
 * Purchase states reach an app from Google Play only as signed data, and the app holds no key to
 * check them, so no purchase state is taken in here: nothing is bought through this class.
 */
public class BillingService extends Service implements ServiceConnection {

    private static final String TAG = "BillingService";
    private static final String BIND_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
    private static final String MARKET_PACKAGE = "com.android.vending";

    private Context mContext;
    private IMarketBillingService mService;
    private boolean mBound;
    private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();

    public void setContext(Context context) {
        mContext = context;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning no binder means nothing can bind to this service; it acts only as the client
        // of Google Play's.
        return null;
    }

    /** A request to the billing service; it is answered through responseCodeReceived. */
    abstract class BillingRequest {

        abstract Bundle makeRequest();

        abstract void responseCodeReceived(Consts.ResponseCode responseCode);

        /** Called with the answer of the service, before responseCodeReceived. */
        void responseReceived(Bundle response) {
        }

        Bundle makeRequestBundle(String method) {
            Bundle request = new Bundle();
            request.putString("BILLING_REQUEST", method);
            request.putInt("API_VERSION", 1);
            request.putString("PACKAGE_NAME", mContext.getPackageName());
            return request;
        }

        void run(IMarketBillingService service) throws RemoteException {
            Bundle response = service.sendBillingRequest(makeRequest());
            // A null reply counts as a general error, and responseReceived is skipped, so
            // subclasses never get a null Bundle.
            if (response == null) {
                responseCodeReceived(Consts.ResponseCode.RESULT_ERROR);
                return;
            }
            responseReceived(response);
            // responseReceived runs first, so for a purchase the buy page is handed on before the
            // result code.
            responseCodeReceived(Consts.ResponseCode.valueOf(response.getInt("RESPONSE_CODE")));
        }
    }

    class CheckBillingSupported extends BillingRequest {

        @Override
        Bundle makeRequest() {
            return makeRequestBundle("CHECK_BILLING_SUPPORTED");
        }

        @Override
        void responseCodeReceived(Consts.ResponseCode responseCode) {
            ResponseHandler.checkBillingSupportedResponse(responseCode == Consts.ResponseCode.RESULT_OK);
        }
    }

    class RequestPurchase extends BillingRequest {
        final String mProductId;
        final String mDeveloperPayload;

        RequestPurchase(String productId, String developerPayload) {
            mProductId = productId;
            mDeveloperPayload = developerPayload;
        }

        @Override
        Bundle makeRequest() {
            Bundle request = makeRequestBundle("REQUEST_PURCHASE");
            request.putString("ITEM_ID", mProductId);
            if (mDeveloperPayload != null) {
                request.putString("DEVELOPER_PAYLOAD", mDeveloperPayload);
            }
            return request;
        }

        @Override
        void responseReceived(Bundle response) {
            // A purchase reply carries the PendingIntent of the buy page; when it is absent, only
            // the response code is reported.
            PendingIntent buyPage = response.getParcelable("PURCHASE_INTENT");
            if (buyPage != null) {
                ResponseHandler.buyPageIntentResponse(buyPage);
            }
        }

        @Override
        void responseCodeReceived(Consts.ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }

    class RestoreTransactions extends BillingRequest {

        @Override
        Bundle makeRequest() {
            Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
            request.putLong("NONCE", new SecureRandom().nextLong());
            return request;
        }

        @Override
        void responseCodeReceived(Consts.ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }

    /** False when Google Play's billing service cannot be reached; the observer is told so. */
    public boolean checkBillingSupported() {
        return send(new CheckBillingSupported());
    }

    public boolean requestPurchase(String productId, String developerPayload) {
        return send(new RequestPurchase(productId, developerPayload));
    }

    public boolean restoreTransactions() {
        return send(new RestoreTransactions());
    }

    private boolean send(BillingRequest request) {
        // With a live binder the request runs at once on the caller's thread, and true is returned
        // even if it then fails; that failure reaches the request as RESULT_SERVICE_UNAVAILABLE.
        if (mService != null) {
            run(request);
            return true;
        }
        // mBound without mService means a connection is pending, so the request waits rather than
        // binding again. For example, two purchases sent before onServiceConnected both queue and
        // then run in order.
        if (mBound || bind()) {
            mPendingRequests.add(request);
            return true;
        }
        // The request is answered here, so its handler hears of the missing service even though
        // nothing was sent.
        request.responseCodeReceived(Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE);
        return false;
    }

    private void run(BillingRequest request) {
        try {
            request.run(mService);
        } catch (RemoteException e) {
            Log.w(TAG, "billing service failed", e);
            // mBound stays true, so later sends queue until onServiceConnected supplies a new
            // binder.
            mService = null;
            request.responseCodeReceived(Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
        }
    }

    private boolean bind() {
        Intent intent = new Intent(BIND_ACTION).setPackage(MARKET_PACKAGE);
        // A null result means no installed service handles the action, and binding is not tried.
        if (mContext.getPackageManager().resolveService(intent, 0) == null) {
            Log.i(TAG, "Google Play's billing service is not on this device");
            return false;
        }
        try {
            // send calls bind only while mBound is false, so a SecurityException leaves mBound
            // false and the request is answered as unavailable.
            mBound = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.w(TAG, "cannot bind to the billing service", e);
        }
        return mBound;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        mService = IMarketBillingService.Stub.asInterface(binder);
        while (!mPendingRequests.isEmpty()) {
            BillingRequest request = mPendingRequests.removeFirst();
            // mService is null here when asInterface got a null binder, or when run failed on an
            // earlier queued request and cleared it. The remaining requests are then answered as
            // unavailable.
            if (mService != null) {
                run(request);
            } else {
                request.responseCodeReceived(Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the binder is dropped while mBound stays true, so requests sent meanwhile queue
        // until onServiceConnected runs again.
        mService = null;
    }

    public void unbind() {
        if (mBound) {
            mContext.unbindService(this);
            mBound = false;
        }
        mService = null;
    }
}
