/*
 * Drives an in-app purchase of one upgrade item through BillingService and records a completed
 * purchase in Settings. init creates a Handler, a purchase observer bound to the activity and a
 * BillingService, then registers the observer with ResponseHandler so that billing callbacks reach
 * it. If billing is supported, startBuyContent requests the purchase and then a transaction
 * restore. The observer turns each purchase state into a dialog, and on PURCHASED it sets
 * UPGRADED_TO_PRO and notifies the optional MiddleViewTemplate. The service and observer are
 * static, so the static onDestroy releases those created by the most recent init.
 */
package com.jalreza.android.schedule.service.in_app_purchases;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;

import com.jalreza.android.schedule.data.Settings;
import com.jalreza.android.schedule.views.MiddleViewTemplate;
import com.jalreza.android.schedulelib.R;

public class PlannerPurchaseHelperGoogle implements PlannerPurchaseHelperI {

	/**
	 * These are shared by all instances, and each call to init replaces both.
	 */
	private static BillingService mBillingService;
	private static PlannerPurchaseObserver mDungeonsPurchaseObserver;
	private static final String TAG = "InAppPurchase";
	
	Activity mActivity;	
	private Handler mHandler;
	/**
	 * This is optional; when it is set, successPurchase calls its handleBackBtn after storing the
	 * upgrade.
	 */
	private MiddleViewTemplate handler;

	public PlannerPurchaseHelperGoogle(Activity activity) {
		mActivity = activity;
		init();
	}
	
	public PlannerPurchaseHelperGoogle(Activity activity, MiddleViewTemplate handler) {
		this(activity);
		setHandler(handler);
	}
	
	public void setHandler(MiddleViewTemplate handler){
		this.handler = handler;
	}
	
	/**
	 * This must run before startBuyContent, and both constructors call it.
	 */
	public void init(){
		mHandler = new Handler();	 
		mDungeonsPurchaseObserver = new PlannerPurchaseObserver(mHandler, mActivity);
		mBillingService = new BillingService();
		mBillingService.setContext(mActivity);
		ResponseHandler.register(mDungeonsPurchaseObserver);
	}
	
	/**
	 * Each step is wrapped on its own, so a failed unbind still lets the observer be unregistered.
	 */
	public static void onDestroy(){
		try{
			mBillingService.unbind();
		}catch(Exception e){}
		try {
			ResponseHandler.unregister(mDungeonsPurchaseObserver);
		}catch(Exception e){}
	}
	
	@Override
	public void startBuyContent(){
        boolean billingIsSupported = mBillingService.checkBillingSupported();
        
        // When billing is not supported, no purchase or restore is requested.
        if( billingIsSupported ){        
        	try {
        		mBillingService.requestPurchase("454824d6019006fc828aae979d4a430d",	null);
        	} catch( Exception e) { e.printStackTrace(); }
        	
        	try {
        		// The restore runs right after the purchase request, asking the billing service
        		// for earlier transactions as well.
        		mBillingService.restoreTransactions();
        	} catch( Exception e) { e.printStackTrace(); }
        }
	}

	private void successPurchase() {
		Settings settings = Settings.getInstance(mActivity);
		// The upgrade flag is written into the Settings dictionary and persisted by save.
		settings.dict.put("UPGRADED_TO_PRO", true);
		settings.save();
    	showDialog(mActivity.getString(R.string.purchase_success_msg), mActivity.getString(R.string.purchase_success_upgrade));
    	if(handler != null){
			handler.handleBackBtn();
		}
	}
	
	private void showDialog(String title,String text){	
		AlertDialog.Builder builder= new AlertDialog.Builder(mActivity);
		AlertDialog dialog= builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.setButton(mActivity.getString(R.string.dlg_ok_btn), new DialogInterface.OnClickListener () {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();}
		});
		dialog.setTitle(title);
		dialog.setMessage(text);
		dialog.setCancelable(true);
		dialog.show();
	}

	private void showProgressDialog(){
	}
	
    /**
     * It receives billing callbacks because init registers it with ResponseHandler.
     */
    private class PlannerPurchaseObserver extends PurchaseObserver {

		public PlannerPurchaseObserver(Handler handler, Activity activity) {
			super(activity, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
	        Log.i(TAG, "supported: " + supported);
	        if (supported) {
	            showProgressDialog();
	        } else {
	        	showDialog(mActivity.getString(R.string.dlg_error_btn), mActivity.getString(R.string.purchase_not_supported));
	        }
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload) {
	        Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);

			// Each state is tested separately, and only PURCHASED changes stored state.
			if(purchaseState == Consts.PurchaseState.CANCELED ){
				showDialog(mActivity.getString(R.string.dlg_error_btn),mActivity.getString(R.string.purchase_canceled));
			}
			if(purchaseState == Consts.PurchaseState.REFUNDED){
				showDialog(mActivity.getString(R.string.dlg_error_btn),mActivity.getString(R.string.purchase_refunded));
			}
			if(purchaseState == Consts.PurchaseState.PURCHASED){
				successPurchase();
			}
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,Consts.ResponseCode responseCode) {
			// This only logs, because the final outcome arrives through onPurchaseStateChange.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				Log.i(TAG, "purchase was successfully sent to server");
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				Log.i(TAG, "user canceled purchase");
			} else {
				Log.i(TAG, "purchase failed");
			}
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				Log.d(TAG, "completed RestoreTransactions request");
			} else {
				Log.d(TAG, "RestoreTransactions error: " + responseCode);
			}
		}
    }
}
