/*
 * Shows the upgrade screen inside the activity's middle layout and connects its single button to
 * an in-app purchase helper. The constructor stores the caller's bundle as the previous state and
 * replaces the middle content with the purchase layout. It then picks a helper class from the
 * stored "market_version" setting. Only after that does it look up the button, so the lookup finds
 * the newly inflated view. A click logs an analytics event and passes the purchase to the chosen
 * helper, and back returns to the previous view.
 */
package com.jalreza.android.schedule.views.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.flurry.android.FlurryAgent;
import com.jalreza.android.schedule.MainActivity;
import com.jalreza.android.schedule.data.Settings;
import com.jalreza.android.schedule.service.in_app_purchases.PlannerPurchaseHelperGoogle;
import com.jalreza.android.schedule.service.in_app_purchases.PlannerPurchaseHelperI;
import com.jalreza.android.schedule.service.in_app_purchases.amazon.PlannerAmazonPurchaseHelper;
import com.jalreza.android.schedule.service.in_app_purchases.samsung.SamsungPurchaseHelper;
import com.jalreza.android.schedule.views.MiddleViewTemplate;
import com.jalreza.android.schedulelib.R;

import java.util.HashMap;

public class SettingsInAppView extends MiddleViewTemplate {
	
	private LayoutInflater inflater;
	private Button btnUpgrade;
	/**
	 * Store-specific purchase helper, chosen once in the constructor; the click path calls it
	 * without reading settings again.
	 */
	private PlannerPurchaseHelperI plannerPurchaseHelper;

	
	public SettingsInAppView(MainActivity mActivity, final HashMap<String, Object> bundle)
	{
		super(mActivity, 8);
		savedState = new HashMap<String, Object>();
		savedState.put("PREVIOUS_BUNDLE", bundle);
		inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// On large screens the top panel area is emptied here, because this view adds nothing to
		// it.
		if (MainActivity.is_large_screen)
		{
			mActivity.getLayoutTop().removeAllViews();
		}
		mActivity.getLayoutMiddle().removeAllViews();
		mActivity.getLayoutMiddle().addView(inflater.inflate(MainActivity.getLayoutID(R.layout.content_settings_inapp, R.layout.tablet_content_settings_inapp), null), 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		// Select market version
		Settings settings = Settings.getInstance(mActivity);
		// Defaults to 0 when the setting was never stored, so a fresh install takes the
		// PlannerPurchaseHelperGoogle branch.
		int market_version = 0;
		if (settings.containsKey("market_version")) {
			market_version = (Integer)settings.getObject("market_version");
		}

		if (market_version == 0) {
			plannerPurchaseHelper = new PlannerPurchaseHelperGoogle(mActivity, this);
		}
		else if (market_version == 1) {	
			plannerPurchaseHelper = new PlannerAmazonPurchaseHelper(mActivity, this);
		}
		else if (market_version == 2) {
			plannerPurchaseHelper = new SamsungPurchaseHelper(mActivity, this);
		}
		
		// Must run after the layout is added above, because the button is found through the
		// activity's view hierarchy.
		setupGenericView();
	}

	private void setupGenericView()
	{
		// Find all views
		btnUpgrade = (Button)mActivity.findViewById(R.id.btnUpgrade);
		
		// Add listeners
		btnUpgrade.setOnClickListener(mBtnClickListener);
	}
	private View.OnClickListener mBtnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			makePurchase();
		}
	};
	
	private void makePurchase() {
		// The analytics event is recorded before the helper is called, so it is logged whatever
		// the purchase flow does next.
		FlurryAgent.onEvent("START BUYING");
		plannerPurchaseHelper.startBuyContent();
	}
	
	@Override
	public void handleBackBtn() {
		showPreviousView();
	}

}
