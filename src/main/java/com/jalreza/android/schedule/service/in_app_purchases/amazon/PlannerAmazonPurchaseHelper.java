/*
 * Starts and completes purchase of a single upgrade through the purchasing SDK. Construction
 * creates and registers an AmazonPurchasingObserver and requests the user ID, and startBuyContent
 * requests the hard-coded SKU. The observer later sets purchaseState and calls update(). When the
 * flag is set, update() saves UPGRADED_TO_PRO in Settings, shows a success dialog and tells the
 * optional handler to go back.
 */
package com.jalreza.android.schedule.service.in_app_purchases.amazon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.jalreza.android.schedule.data.Settings;
import com.jalreza.android.schedule.service.in_app_purchases.PlannerPurchaseHelperI;
import com.jalreza.android.schedule.views.MiddleViewTemplate;
import com.jalreza.android.schedulelib.R;

public class PlannerAmazonPurchaseHelper implements PlannerPurchaseHelperI {
	private static final String TAG = "AmazonInAppPurchase";
	Activity mActivity;
	private MiddleViewTemplate handler;
	private AmazonPurchasingObserver mPurchaseObserver;
	boolean purchaseState = false;
	String title = null;
	String message = null;

	public PlannerAmazonPurchaseHelper(Activity activity) {
		this.mActivity = activity;
		init();
	}

	public PlannerAmazonPurchaseHelper(Activity activity, MiddleViewTemplate handler) {
		this(activity);
		setHandler(handler);
	}

	public void setHandler(MiddleViewTemplate handler) {
		this.handler = handler;
	}

	/**
	 * The observer is registered before the first request so that its callbacks receive the
	 * responses.
	 */
	public void init() {
		mPurchaseObserver = new AmazonPurchasingObserver(this, mActivity);
		PurchasingManager.registerObserver(mPurchaseObserver);

		PurchasingManager.initiateGetUserIdRequest();

	}

	/**
	 * Static and tied to no instance; it registers null in place of the observer.
	 */
	public static void onDestroy() {

		PurchasingManager.registerObserver(null);

	}

	@Override
	public void startBuyContent() {
		// Any exception from the request is only printed; the result arrives later through the
		// observer.
		try {
			PurchasingManager.initiatePurchaseRequest("2b92b16909bda4f4b4d8a5085e910790");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void setPurchaseState(final boolean purchaseState) {
		this.purchaseState = purchaseState;
	}

	/**
	 * Called by the observer on the UI thread after a successful response. A pending title and
	 * message pair is shown first, then the success path runs only if purchaseState is true, so
	 * ALREADY_ENTITLED also upgrades.
	 */
	public void update() {
		if (title != null && message != null) {
			showDialog(title, message);
		}
		if (purchaseState) {
			successPurchase();
		}

	}

	private void successPurchase() {
		final Settings mSettings = Settings.getInstance(mActivity);
		// The upgrade flag is written and saved before the success dialog appears.
		mSettings.dict.put("UPGRADED_TO_PRO", true);
		mSettings.save();
		showDialog(mActivity.getString(R.string.purchase_success_msg), mActivity.getString(R.string.purchase_success_upgrade));
		if (handler != null) {
			handler.handleBackBtn();
		}

	}

	/**
	 * Any exception while building or showing the dialog is caught and dropped, so a failure shows
	 * nothing.
	 */
	public void showDialog(String title, String message) {
		try {
			AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.setButton(mActivity.getString(R.string.dlg_ok_btn), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			dialog.setTitle(title);
			dialog.setMessage(message);
			dialog.setCancelable(true);
			dialog.show();
		} catch (Exception e) {
		}
	}

}
