/*
 * Receives the purchasing SDK's asynchronous callbacks and turns them into changes to the unlock
 * state held by PlannerAmazonPurchaseHelper. Each callback logs the response and hands it to a
 * private AsyncTask. That task's doInBackground checks statuses and receipts against one
 * hard-coded SKU and calls setPurchaseState. Its onPostExecute then runs back on the UI thread and
 * either asks the helper to update() or shows a cancel dialog. Item data responses are only
 * logged.
 */
package com.jalreza.android.schedule.service.in_app_purchases.amazon;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.jalreza.android.schedulelib.R;

import java.util.Map;

public class AmazonPurchasingObserver extends BasePurchasingObserver {

	private static final String TAG = "Amazon-IAP";
	/**
	 * Optional owner, null-checked at every use, so a null helper turns state changes and dialogs
	 * into no-ops.
	 */
	private final PlannerAmazonPurchaseHelper baseHelper;
	private Activity mActivity;

	public AmazonPurchasingObserver(PlannerAmazonPurchaseHelper baseHelper, Activity activity) {
		super(activity);
		this.mActivity = activity;
		this.baseHelper = baseHelper;
	}

	@Override
	public void onSdkAvailable(final boolean isSandboxMode) {
		Log.v(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);
		// Once the SDK reports it is ready, request the user ID; the sandbox flag is only logged.
		PurchasingManager.initiateGetUserIdRequest();
	}

	@Override
	public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
		Log.v(TAG, "onItemDataResponse recieved");
		Log.v(TAG, "ItemDataRequestStatus" + itemDataResponse.getItemDataRequestStatus());
		Log.v(TAG, "ItemDataRequestId" + itemDataResponse.getRequestId());

		// Responses are checked off the UI thread, and results reach the UI only through
		// onPostExecute.
		new ItemDataAsyncTask().execute(itemDataResponse);
	}

	@Override
	public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
		Log.v(TAG, "onPurchaseResponse recieved");
		Log.v(TAG, "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());

		new PurchaseAsyncTask().execute(purchaseResponse);
	}

	@Override
	public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
		Log.v(TAG, "onPurchaseUpdatesRecived recieved: Response -" + purchaseUpdatesResponse);
		Log.v(TAG, "PurchaseUpdatesRequestStatus:" + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
		Log.v(TAG, "RequestID:" + purchaseUpdatesResponse.getRequestId());

		new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);
	}

	/**
	 * Logs the type, SKU and subscription period of an accepted receipt.
	 */
	private void printReceipt(final Receipt receipt) {
		Log.v(TAG,
				String.format("Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s", receipt.getItemType(), receipt.getSku(), receipt.getSubscriptionPeriod()));
	}

	private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {

		@Override
		protected Boolean doInBackground(final PurchaseUpdatesResponse... params) {
			// Each revoked SKU clears the unlock flag, whatever SKU it is. Receipts are checked
			// after the revocations, so an entitled receipt for the expected SKU in the same
			// response can set the flag again.
			final PurchaseUpdatesResponse purchaseUpdatesResponse = params[0];
			for (final String sku : purchaseUpdatesResponse.getRevokedSkus()) {
				Log.v(TAG, "Revoked Sku:" + sku);
				setPurchaseState(false);
			}
			// Starts false, so any status other than SUCCESSFUL reports failure and shows the
			// error dialog.
			boolean isAllReceiptsSuccess = false;

			switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
			case SUCCESSFUL:
				// With a successful status and no receipts, the loop never runs and the result
				// stays true, so update() is called.
				isAllReceiptsSuccess = true;
				for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
					// Only an entitlement for the one expected SKU counts; any other SKU or item
					// type fails the whole batch.
					switch (receipt.getItemType()) {
					case ENTITLED: // This implies that the consumer was
									// entitled
									// to the product.

						if (!"2b92b16909bda4f4b4d8a5085e910790".equals(receipt.getSku())) {

							isAllReceiptsSuccess = false;
						} else {
							setPurchaseState(true);
							printReceipt(receipt);
						}
						break;
					default:
						isAllReceiptsSuccess = false;
						break;
					}
					if (!isAllReceiptsSuccess) {
						// This break leaves the receipt loop, not just the switch. For example,
						// receipts [expected, other] first set the flag true, then return false
						// and show the error while the flag stays set.
						break;
					}
				}
				break;
			case FAILED:
				isAllReceiptsSuccess = false;
				break;
			default:
				isAllReceiptsSuccess = false;
				break;
			}
			return isAllReceiptsSuccess;
		}

		@Override
		protected void onPostExecute(final Boolean isAllReceiptsSuccess) {
			super.onPostExecute(isAllReceiptsSuccess);
			if (isAllReceiptsSuccess) {
				if (baseHelper != null) {
					baseHelper.update();
				}
			} else {
				showError();
			}

		}

	}

	private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {

		@Override
		protected Boolean doInBackground(final PurchaseResponse... params) {
			final PurchaseResponse purchaseResponse = params[0];
			boolean isAllReceiptsSuccess = false;

			switch (purchaseResponse.getPurchaseRequestStatus()) {
			case SUCCESSFUL:
				// Verify the receipt
				isAllReceiptsSuccess = true;
				// The SKU is checked before the item type, so a receipt for another SKU fails
				// without touching the unlock flag.
				final Receipt receipt = purchaseResponse.getReceipt();
				if (!"2b92b16909bda4f4b4d8a5085e910790".equals(receipt.getSku())) {
					isAllReceiptsSuccess = false;
				} else {
					switch (receipt.getItemType()) {
					case ENTITLED:
						setPurchaseState(true);
						printReceipt(purchaseResponse.getReceipt());
						break;
					default:
						isAllReceiptsSuccess = false;
						break;
					}
				}
				break;
			case FAILED:
				isAllReceiptsSuccess = false;
				Log.v(TAG, "Failed purchase for request");
				break;
			case INVALID_SKU:
				isAllReceiptsSuccess = false;
				Log.v(TAG, "Invalid Sku for request ");
				break;
			case ALREADY_ENTITLED:
				// The item is already owned, so the upgrade is unlocked again.
				setPurchaseState(true);
				isAllReceiptsSuccess = true;
				break;
			default:
				isAllReceiptsSuccess = false;
				break;
			}
			return isAllReceiptsSuccess;
		}

		@Override
		protected void onPostExecute(final Boolean isAllReceiptsSuccess) {
			super.onPostExecute(isAllReceiptsSuccess);
			if (isAllReceiptsSuccess) {
				if (baseHelper != null) {
					baseHelper.update();
				}
			} else {
				showError();
			}

		}

	}

	private class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Void> {

		@Override
		protected Void doInBackground(final ItemDataResponse... params) {
			final ItemDataResponse itemDataResponse = params[0];
			// Both success statuses proceed: SUCCESSFUL_WITH_UNAVAILABLE_SKUS first logs the
			// unavailable SKUs and then falls through to SUCCESSFUL.
			boolean shouldProceed = false;
			switch (itemDataResponse.getItemDataRequestStatus()) {
			case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
				// Skus that can not be purchased are
				// available in getUnavailableSkus()
				for (final String unavailableSku : itemDataResponse.getUnavailableSkus()) {
					Log.v(TAG, "Unavailable SKU:" + unavailableSku);
				}
				// fall through
			case SUCCESSFUL:
				shouldProceed = true;
				break;
			case FAILED:
			default:
				break;
			}

			if (!shouldProceed) {
				return null;
			}

			// Items are only logged; nothing is stored, so this task has no onPostExecute.
			final Map<String, Item> items = itemDataResponse.getItemData();
			for (final String key : items.keySet()) {
				final Item item = items.get(key);
				Log.v(TAG, String.format("Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n", item.getTitle(), item.getItemType(), item.getSku(),
						item.getPrice(), item.getDescription()));

			}
			return null;
		}
	}

	/**
	 * Only records the flag in the helper; it takes effect when the helper's update() runs.
	 */
	private void setPurchaseState(final boolean purchaseState) {
		if(baseHelper!=null){
			baseHelper.setPurchaseState(purchaseState);
		}
	}

	/**
	 * Shows the canceled-purchase message and needs both the helper and the activity; otherwise
	 * nothing appears.
	 */
	private void showError() {
		if(baseHelper!=null&&mActivity!=null){
			baseHelper.showDialog(mActivity.getString(R.string.dlg_error_btn),mActivity.getString(R.string.purchase_canceled));
		}
		
	}

}
