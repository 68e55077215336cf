/*
 * Runs an in-app upgrade through the Samsung Plasma library and records success in the app's
 * Settings. The constructor creates the Plasma client and registers this object as its listener.
 * startBuyContent first asks for the list of already purchased items. That callback either grants
 * the upgrade when the target item id is present or asks Plasma to buy it. The purchase callback
 * maps status codes to success or to an error dialog. Success writes UPGRADED_TO_PRO, shows a
 * confirmation and asks the handler, if one is set, to go back.
 */
package com.jalreza.android.schedule.service.in_app_purchases.samsung;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.jalreza.android.schedule.data.Settings;
import com.jalreza.android.schedule.service.in_app_purchases.PlannerPurchaseHelperI;
import com.jalreza.android.schedule.service.in_app_purchases.amazon.AmazonPurchasingObserver;
import com.jalreza.android.schedule.views.MiddleViewTemplate;
import com.jalreza.android.schedulelib.R;
import com.samsungapps.plasma.ItemInformation;
import com.samsungapps.plasma.Plasma;
import com.samsungapps.plasma.PlasmaListener;
import com.samsungapps.plasma.PurchaseTicket;
import com.samsungapps.plasma.PurchasedItemInformation;

import java.util.ArrayList;

public class SamsungPurchaseHelper implements PlannerPurchaseHelperI, PlasmaListener {

	private String bundle_id;

	public SamsungPurchaseHelper (Activity context, MiddleViewTemplate handler) {
		// Delegates to the one-argument constructor first, so the Plasma client and listener exist
		// before the handler is stored.
		this(context);
		setHandler(handler);
	} 
	
	public void setHandler(MiddleViewTemplate handler) {
        this.handler = handler;
    }

	public SamsungPurchaseHelper(Activity context){
		mActivity = context;
		init();
	}
	
	private AmazonPurchasingObserver mPurchaseObserver;

    private MiddleViewTemplate handler;
    
    boolean purchaseState = false;
    String title = null;
    String message = null;
    
    Activity mActivity;

	public void setPurchaseState(boolean b) {
			 purchaseState = b;
	}
    
	/**
	 * Replays deferred results: a dialog only when both title and message are non-null, then the
	 * full success path if purchaseState is true, which saves the flag again and shows its own
	 * dialog.
	 */
	public void update(){
		if (title != null && message != null)
			showDialog(title, message);
		if (purchaseState) {
			successPurchase();
		}
	}
	
	private void successPurchase(){
        // The upgrade flag is stored and saved before the dialog is built, so it is kept even if
        // showing the dialog fails.
        Settings settings = Settings.getInstance(mActivity);
        settings.dict.put("UPGRADED_TO_PRO", true);
        settings.save();

        final String title = mActivity.getString(R.string.purchase_success_msg); 
        final String message = mActivity.getString(R.string.purchase_success_upgrade);
        
        showDialog(title, message);
        
		// Without a handler the helper only saves and shows the dialog; with one, the back action
		// runs after the dialog is shown.
		if (handler != null)
			handler.handleBackBtn();
	}

    public void showDialog(String title, String msg) {
    	try {
        // The dialog closes on outside touch, back press or the OK button; any exception while
        // building or showing it is caught and dropped, so nothing appears.
        final AlertDialog dialog = new AlertDialog.Builder(mActivity)
                .create();
        dialog.setCanceledOnTouchOutside(true);
        
        dialog.setButton(mActivity.getString(R.string.dlg_ok_btn), new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }});
        dialog.setTitle(title);
        dialog.setMessage(msg);
       
        dialog.setCancelable(true);
        dialog.show();
    	}catch (Exception e){
    		
    	}
    }

	
	public void init(){
		onCreate();
	}
	
	/**
	 * Static and independent of Plasma: it only clears the observer registered with
	 * PurchasingManager by passing null.
	 */
	public static void onDestroy(){
		PurchasingManager.registerObserver(null);
	}
	
	private static final String TAG = "SamsungPurchase";
	private static final String __CR_LF = "\n";
	/**
	 * Passed as the last argument of the purchased-item list request, after the 1 that precedes
	 * it.
	 */
	private static final int __ITEM_LIST_REQUEST_COUNT = 15;

	private ArrayList<ItemInformation> __itemInformationList = null;
	private ArrayList<PurchasedItemInformation> __purchasedItemInformationList = null;
	/**
	 * Post-incremented on each Plasma request, so the first call uses 0, the next 1 and so on; the
	 * callbacks receive it but never compare it.
	 */
	private int __transactionId = 0;
	private Plasma __plasma = null;


    @Override
	public void startBuyContent()
	{
        try
        {
            initiatePurchaseRequest();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
	}

    private void initiatePurchaseRequest()
    {

        // Does not buy directly: the answer arrives in onPurchasedItemInformationListReceived,
        // which decides whether a purchase is still needed.
        __plasma.requestPurchasedItemInformationList(__transactionId++, 1, __ITEM_LIST_REQUEST_COUNT);

    }

    public void onCreate() {
        __plasma = new Plasma("YOUR_SAMSUNG_ITEM_GROUP_ID",mActivity);

        __plasma.setPlasmaListener(this);
        // Runs from the constructor, so the listener is in place before startBuyContent can issue
        // any request.
        __plasma.setDeveloperFlag(0);

    }


	@Override
	public void onItemInformationListReceived(int transactionId,
			int statusCode, ArrayList<ItemInformation> itemInformationList) {
        switch (statusCode) {
            case 0:
                // Builds a fresh copy on success, replacing any earlier list; other status codes
                // leave the previous list as it was.
                __itemInformationList = new ArrayList<ItemInformation>();
                for (int i = 0; i < itemInformationList.size(); i++) {
                    ItemInformation itemInformation = itemInformationList.get(i);
                    __itemInformationList.add(itemInformation);
                }
                break;

            default:
                String errorMessage = "Failed to retrieve the item list";
                showErrorDialog(statusCode, errorMessage);
                break;
        }
	}

	@Override
	public void onPurchasedItemInformationListReceived(int transactionId,
			int statusCode,
			ArrayList<PurchasedItemInformation> purchasedItemInformationList) {
        
		switch (statusCode) {
        case 0:
            // Returns right after the first matching item id, so the purchase request below is
            // skipped for an item already owned.
            for(int i=0;i<purchasedItemInformationList.size();i++)
            	if (purchasedItemInformationList.get(i).getItemId().equals("000000054492")){
                	successPurchase();
                	return;
            	}
            
            break;
        default:
        	break;
        }
        // Not purchased yet (or the list failed to load): start the purchase
        __plasma.requestPurchaseItem(__transactionId++, "000000054492");
    
}

	@Override
	public void onPurchaseItemFinished(int transactionId, int statusCode,
			PurchasedItemInformation purchasedItemInformation) {
        // Status 0 grants the upgrade, 100 and any unknown code show the cancel message, and 200
        // shows a connectivity hint; each error dialog uses the error-button string as its title.
        switch (statusCode) {
            case 0:
            	successPurchase();
            	break;
            case 100:
            	showDialog(mActivity.getString(R.string.dlg_error_btn), mActivity.getString(R.string.purchase_canceled));
            	break;
            case 200:
            	showDialog(mActivity.getString(R.string.dlg_error_btn), "Please check your internet connection and try again.");
            	break;
            default:
            	showDialog(mActivity.getString(R.string.dlg_error_btn), mActivity.getString(R.string.purchase_canceled));
            	break;
        }
    
	}

	@Override
	public void onPurchaseItemInitialized(int transactionId, int statusCode,
			PurchaseTicket purchaseTicket) {
	}

    private void showErrorDialog(int errorCode, String errorMessage) {
    }


}
