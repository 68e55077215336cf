/*
 * Displays the settings information screen with a Help button and a Feedback button.
 * MainActivity.is_large_screen decides whether the tablet or phone layout and view ids are used.
 * The constructor wraps the caller's bundle under "PREVIOUS_BUNDLE", inflates the layout into the
 * middle area and then binds the buttons. On tablets it also fills the shared top panel, and
 * onGone clears it when the view leaves. Help opens a dialog in place, while Feedback saves state
 * and asks the activity to switch views.
 */
package com.jalreza.android.schedule.views.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jalreza.android.schedule.MainActivity;
import com.jalreza.android.schedule.views.HelpDialog;
import com.jalreza.android.schedule.views.MiddleViewTemplate;
import com.jalreza.android.schedulelib.R;

import java.util.HashMap;

public class SettingsInfoView extends MiddleViewTemplate {
	
	private LayoutInflater inflater;
	private Button btnMainHelp;
	private Button btnMainFeedback;
	private Button btnTabletHelp;
	private Button btnTabletFeedback;
	
	public SettingsInfoView(MainActivity mActivity, HashMap<String, Object> bundle, int state)
	{
		super(mActivity, 7);
		savedState = new HashMap<String, Object>();
		savedState.put("PREVIOUS_BUNDLE", bundle);
		inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mActivity.getLayoutMiddle().removeAllViews();
		mActivity.getLayoutMiddle().addView(inflater.inflate(MainActivity.getLayoutID(R.layout.content_settings_info, R.layout.tablet_content_settings_info), null), 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		setupGenericView();
	}

	private void setupGenericView()
	{
		// The tablet and phone layouts use different button ids, but both pairs are bound to the
		// same two listeners, so each form factor behaves the same.
		if (MainActivity.is_large_screen){
			//setup top panel
			layoutTopPanel();
			setupTopPanel();
			topPanelLabel.setText(mActivity.getText(R.string.settings_info));
			
			//find buttons
			btnTabletHelp = (Button)mActivity.findViewById(R.id.btnTabSettingsInfoHelp);
			btnTabletFeedback = (Button)mActivity.findViewById(R.id.btnTabSettingsInfoFeedback);
			
			//add listeners
			btnTabletHelp.setOnClickListener(mBtnMainHelpListener);
			btnTabletFeedback.setOnClickListener(mBtnMainFeedbackListener);
		}
		else{
			//find buttons
			btnMainHelp = (Button)mActivity.findViewById(R.id.btnSettingsInfoHelp);
			btnMainFeedback = (Button)mActivity.findViewById(R.id.btnSettingsInfoFeedback);
			
			//add listeners
			btnMainHelp.setOnClickListener(mBtnMainHelpListener);
			btnMainFeedback.setOnClickListener(mBtnMainFeedbackListener);
		}
	}
	
	private void setupTopPanel(){
		topPanelLabel.setText(mActivity.getText(R.string.settings_info));
		topPanelLabel.setVisibility(View.VISIBLE);
	}
	
	private View.OnClickListener mBtnMainHelpListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The dialog opens over the current screen, so no state is saved and no navigation
			// happens on this path.
			HelpDialog helpDialog = new HelpDialog(mActivity, false);
			helpDialog.show();
		}
	};
	
	private View.OnClickListener mBtnMainFeedbackListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// State is saved first so the map passed to handleMenuItemSelection reflects this view
			// before it is replaced.
			saveState();
			mActivity.handleMenuItemSelection(9, savedState);
		}
	};
	
	@Override
	public void handleBackBtn() {
		showPreviousView();
	}
	
	@Override
	public void onGone(){
		// Only the tablet path filled the top layout, so only it needs clearing.
		if (MainActivity.is_large_screen)
		{
			mActivity.getLayoutTop().removeAllViews();
		}
	}
}
