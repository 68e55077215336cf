/*
 * Presents the root settings menu: a version label and seven buttons. Each button records this
 * view's screen id and mode into savedState, then asks MainActivity to open another view through
 * handleMenuItemSelection. The constructor decides what savedState is, inflates the phone or
 * tablet layout into the middle area and calls setupView. setupView must run after inflation
 * because it finds buttons through the activity. The sync button depends on a stored
 * "UPGRADED_TO_PRO" flag and otherwise shows an upgrade prompt through the static
 * showPurchaseProVersionDialog. Back asks to quit instead of navigating.
 */
package com.jalreza.android.schedule.views.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.jalreza.android.schedule.MainActivity;
import com.jalreza.android.schedule.data.Settings;
import com.jalreza.android.schedule.helpers.TabletAlertDialog;
import com.jalreza.android.schedule.service.DropBoxAuthSession;
import com.jalreza.android.schedule.views.MiddleViewTemplate;
import com.jalreza.android.schedulelib.R;

import java.util.HashMap;

public class SettingsMainView extends MiddleViewTemplate{
	
	private LayoutInflater inflater;
	private TextView tvVersion;
	private Button btnGeneral;
	private Button btnCategories;
	private Button btnNotifications;
	private Button btnPassword;
	private Button btnSync;
	private Button btnBackup;
	private Button btnInfo;
	private DropBoxAuthSession dbSession;
	private DropboxAPI<AndroidAuthSession> mApi;
	private AndroidAuthSession authSession;
	private Boolean bDropboxLoggedIn = false;
	/**
	 * Filled only on large screens, where it holds a copy of the incoming bundle tagged with this
	 * view's id and mode, wrapped under "PREVIOUS_BUNDLE". On phones it stays null.
	 */
	public HashMap<String, Object> feedbackSavedState;
	
	public SettingsMainView(MainActivity mActivity, final HashMap<String, Object> bundle)
	{
		super(mActivity, 4);
		// A bundle that already carries "PREVIOUS_BUNDLE" is adopted as this view's state
		// unchanged. Any other bundle is wrapped, so the view that came before can be found under
		// that key.
		if (!bundle.containsKey("PREVIOUS_BUNDLE")){
			savedState = new HashMap<String, Object>();
			savedState.put("PREVIOUS_BUNDLE", bundle);
		}
		else savedState = bundle;
		if(MainActivity.is_large_screen){
			// HashMap.clone is shallow: the copy has its own key set but shares value objects with
			// the original. Adding the view id and mode to the copy therefore leaves the caller's
			// map unchanged.
			HashMap<String, Object> feedbackBundle = (HashMap<String, Object>)bundle.clone();
			feedbackBundle.put("GLOBAL_KEY_VIEW_ID", screen);
			feedbackBundle.put("GLOBAL_KEY_MODE", mode);
			feedbackSavedState = new HashMap<String, Object>();
			feedbackSavedState.put("PREVIOUS_BUNDLE", feedbackBundle);
		}
		inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mActivity.getLayoutMiddle().removeAllViews();
		mActivity.getLayoutMiddle().addView(inflater.inflate(MainActivity.getLayoutID(R.layout.content_settings_main, R.layout.tablet_content_settings_main), null), 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		setupView();
	}

	private void setupView()
	{
		if (MainActivity.is_large_screen)
		{
			layoutTopPanel();
			setupTopPanel();
			//find all elements for tablet interface
			tvVersion = (TextView)mActivity.findViewById(R.id.tvTabSettingsMainVersion);
			btnGeneral = (Button)mActivity.findViewById(R.id.btnTabSettingsMainGeneral);
			btnCategories = (Button)mActivity.findViewById(R.id.btnTabSettingsMainCategories);
			btnNotifications = (Button)mActivity.findViewById(R.id.btnTabSettingsMainNotifications);
			btnPassword = (Button)mActivity.findViewById(R.id.btnTabSettingsMainPassword);
			btnSync = (Button)mActivity.findViewById(R.id.btnTabSettingsMainSync);
			btnBackup = (Button)mActivity.findViewById(R.id.btnTabSettingsMainBackup);
			btnInfo = (Button)mActivity.findViewById(R.id.btnTabSettingsMainInfo);
		}
		else
		{
			//find all elements for phone interface
			tvVersion = (TextView)mActivity.findViewById(R.id.tvSettingsMainVersion);
			btnGeneral = (Button)mActivity.findViewById(R.id.btnSettingsMainGeneral);
			btnCategories = (Button)mActivity.findViewById(R.id.btnSettingsMainCategories);
			btnNotifications = (Button)mActivity.findViewById(R.id.btnSettingsMainNotifications);
			btnPassword = (Button)mActivity.findViewById(R.id.btnSettingsMainPassword);
			btnSync = (Button)mActivity.findViewById(R.id.btnSettingsMainSync);
			btnBackup = (Button)mActivity.findViewById(R.id.btnSettingsMainBackup);
			btnInfo = (Button)mActivity.findViewById(R.id.btnSettingsMainInfo);
		}
		
		//set version text
		PackageInfo pInfo;
		// If the package lookup fails, the exception is only printed and the label keeps the text
		// from the layout. The listeners below are still attached.
		try {
			pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
			// The label is the localized prefix, one space, then the package's versionName.
			tvVersion.setText(mActivity.getString(R.string.settings_cur_version) + " " + pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		//set listeners
		btnGeneral.setOnClickListener(mBtnGeneralListener);
		btnCategories.setOnClickListener(mBtnCategoriesListener);
		btnNotifications.setOnClickListener(mBtnNotificationsListener);
		btnPassword.setOnClickListener(mBtnPasswordListener);
		btnSync.setOnClickListener(mBtnSyncListener);
		btnBackup.setOnClickListener(mBtnBackupListener);
		btnInfo.setOnClickListener(mBtnInfoListener);
	}
	
	private void setupTopPanel(){
		topPanelLabel.setText(mActivity.getText(R.string.settings));
		topPanelLabel.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void handleBackBtn() {
		// On this top-level screen, back opens the activity's quit dialog rather than returning to
		// a previous view.
		mActivity.showQuitDialog();
	}
	
	@Override
	public void saveState()
	{
		// Called before each navigation below so the map passed on carries this view's screen and
		// mode. Each call overwrites the same two keys instead of adding new ones.
		savedState.put("GLOBAL_KEY_VIEW_ID", screen);
		savedState.put("GLOBAL_KEY_MODE", mode);
	}
	
	private View.OnClickListener mBtnGeneralListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			saveState();
			mActivity.handleMenuItemSelection(6, savedState);
		}
	};
	
	private View.OnClickListener mBtnCategoriesListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			saveState();
			mActivity.handleMenuItemSelection(12, savedState);
		}
	};
	
	private View.OnClickListener mBtnNotificationsListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			saveState();
			mActivity.handleMenuItemSelection(13, savedState);
		}
	};
	private View.OnClickListener mBtnPasswordListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			saveState();
			mActivity.handleMenuItemSelection(14, savedState);
		}
	};
	private View.OnClickListener mBtnSyncListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Both checks matter: a missing key leads to the upgrade prompt, and so does a stored
			// false, so only a stored true opens the sync screen.
			if (Settings.getInstance(mActivity).containsKey("UPGRADED_TO_PRO") &&
					(Boolean)(Settings.getInstance(mActivity).getObject("UPGRADED_TO_PRO"))){
				saveState();
				mActivity.handleMenuItemSelection(15, savedState);
			}
			else {
				// State is saved on this path too, so the screen reached from the dialog receives
				// the same up-to-date map.
				saveState();
				showPurchaseProVersionDialog(mActivity, savedState);
			}
		}

	};
	private View.OnClickListener mBtnBackupListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			saveState();
			mActivity.handleMenuItemSelection(16, savedState);
		}
	};
	private View.OnClickListener mBtnInfoListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			saveState();
			mActivity.handleMenuItemSelection(7, savedState);
		}
	};
	
	/**
	 * Both branches show the same prompt and, on confirmation, call handleMenuItemSelection(8,
	 * savedState) with the caller's map. Cancelling in either branch takes no action.
	 */
	public static void showPurchaseProVersionDialog(final MainActivity mActivity, final HashMap<String, Object> savedState){
		if (MainActivity.is_large_screen){
			TabletAlertDialog dialog = new TabletAlertDialog(mActivity, R.string.inapp_upgrade_prompt);
			dialog.setPositiveButton(R.string.dlg_ok_btn);
			dialog.setNegativeButton(R.string.dlg_cancel_btn);
			dialog.setDialogResult(new TabletAlertDialog.AlertDialogListener() {
				
				@Override
				public void onClick(boolean value) {
					
					// The listener receives true only for the positive button, so only confirming
					// navigates.
					if (value) mActivity.handleMenuItemSelection(8, savedState);	
				}
			});
			
			dialog.show();
		}
		else{
			// The phone path uses the framework AlertDialog with its older setButton and
			// setButton2 calls. Because it is cancelable, the back key dismisses it without
			// navigating.
			AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
			dialog.setMessage(mActivity.getText(R.string.inapp_upgrade_prompt));
			dialog.setCancelable(true);
			dialog.setButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mActivity.handleMenuItemSelection(8, savedState);
				}
			});
			dialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {	    		
					
				}
			});
			dialog.show();
		}
	}
	
	@Override
	public void onGone(){
		// Clears the top panel that setupView fills through layoutTopPanel and setupTopPanel,
		// which happens only on large screens.
		if (MainActivity.is_large_screen){
			mActivity.getLayoutTop().removeAllViews();
		}
	}
}
