/*
 * Base class for the app's main screens: it stores the hosting MainActivity and the screen id, and
 * it pushes header captions and navigation highlighting into the activity when it is built.
 * Subclasses override its hooks such as saveState, handleHeaderBtn and getHeadersCaptions. State
 * is kept as nested HashMaps, with each map able to hold the previous screen's map under
 * GLOBAL_KEY_PREVIOUS_BUNDLE. Tab and navigation clicks go through handleTabBtn, which saves the
 * current date where the subclass supports it and then asks the activity to show another screen.
 */
package com.jalreza.android.schedule.views;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalreza.android.schedule.MainActivity;
import com.jalreza.android.schedulelib.R;

import java.util.HashMap;

public class MiddleViewTemplate {
    /**
     * Null until a subclass's saveState fills it; isSaved reports on exactly this null check.
     */
    public HashMap<String, Object> savedState;
    public int mode; //The mode of the last user action (that was saved)

	//Predefined saving/restoring keys
	public static final String GLOBAL_KEY_PREVIOUS_BUNDLE = "PREVIOUS_BUNDLE";
	public static final String GLOBAL_KEY_MODE  = "GLOBAL_KEY_MODE";
	public static final String GLOBAL_KEY_VIEW_ID  = "GLOBAL_KEY_VIEW_ID";
	public static final String CALENDAR_KEY_IS_MULTIPLE_MODE = "CALENDAR_KEY_IS_MULTIPLE_MODE";
	public static final String CALENDAR_KEY_MONTH = "CALENDAR_KEY_MONTH";
	public static final String CALENDAR_KEY_YEAR = "CALENDAR_KEY_YEAR";
	public static final String CALENDAR_KEY_MULTIPLE_MODE_MONTH = "CALENDAR_KEY_MULTIPLE_MODE_MONTH";
	public static final String CALENDAR_KEY_MULTIPLE_MODE_YEAR = "CALENDAR_KEY_MULTIPLE_MODE_YEAR";
	public static final String CHARTS_KEY_CATEGORY = "CHARTS_KEY_CATEGORY";
	public static final String CHARTS_KEY_POSITION = "CHARTS_KEY_POSITION";
	public static final String TASKS_KEY_IS_EDITING = "TASKS_KEY_IS_EDITING";
	public static final String TASKS_KEY_MONTH = "TASKS_KEY_MONTH";
	public static final String TASKS_KEY_YEAR = "TASKS_KEY_YEAR";
	public static final String TASKS_KEY_DAY = "TASKS_KEY_DAY";
	public static final String TASKS_KEY_SORTING_CRITERIA = "TASKS_KEY_SORTING_CRITERIA";
	
	public static final String TASKS_EDIT_KEY_CREATING_NEW = "TASKS_EDIT_KEY_CREATING_NEW";
	public static final String TASKS_EDIT_KEY_EVENT = "TASKS_EDIT_KEY_EVENT";
	public static final String TASKS_EDIT_KEY_EVENT_ACTUAL = "TASKS_EDIT_KEY_EVENT_ACTUAL";
	public static final String TASKS_EDIT_KEY_COMPOSITE_PLANNED = "TASKS_EDIT_KEY_COMPOSITE_PLANNED";
	public static final String TASKS_EDIT_KEY_DAY = "TASKS_EDIT_KEY_DAY";
	public static final String TASKS_EDIT_KEY_MONTH = "TASKS_EDIT_KEY_MONTH";
	public static final String TASKS_EDIT_KEY_YEAR = "TASKS_EDIT_KEY_YEAR";
	public static final String TASKS_EDIT_KEY_HAS_NOT_SAVED_DATA = "TASKS_EDIT_KEY_HAS_NOT_SAVED_DATA";
	public static final String TASKS_EDIT_KEY_OLD_REPEAT = "TASKS_EDIT_KEY_OLD_REPEAT";
	public static final String TASKS_EDIT_KEY_OLD_REPEAT_MASK = "TASKS_EDIT_KEY_OLD_REPEAT_MASK";
	
	public static final String TASKS_NOTES_KEY_EVENT = "TASKS_NOTES_KEY_EVENT";
	
	//Predefined variables
    protected MainActivity mActivity; //Saving activity reference
    protected int screen;

	protected ImageView topPanelButtonLeft1;
	protected ImageView topPanelButtonLeft2;
	protected EditText topPanelEditText;
	protected TextView topPanelLabel;
	protected ImageView topPanelButtonRight;
	protected ImageView topPanelButtonRight2;
	
	public MiddleViewTemplate(MainActivity activity, int screen) {
		// A mode of -1 marks that no user action has been recorded yet.
		this(activity, screen, -1);
	}

	public MiddleViewTemplate(MainActivity activity, int screen, int mode) {
		mActivity = activity;
		this.screen = screen;
        this.mode = mode;
        savedState = null;
        // With the default getHeadersCaptions this passes null, which disables the headers.
        activity.updateHeadersText(getHeadersCaptions());
		if (MainActivity.is_large_screen)
			activity.updateNaviPanelHL(screen);
	}

	/**
	 * Tab indexes 0 to 4 and the navigation view ids map to the same screens: tasks is screen 0,
	 * charts 2, calendar 3, reports 19 and settings 4.
	 */
	public void handleTabBtn(int tabTag) {
		// the tag is either the tab index or the navigation panel view id
		if (tabTag == 0 || tabTag == R.id.naviPanelTasks) {
			// Screens 0 and 1 both count as the tasks screen, so switching is skipped from either
			// of them.
			if (!(screen == 0 || screen == 1)) {
				if (this instanceof ChartsView)
					((ChartsView)this).saveCurrentDate();
				else if (this instanceof CalendarView)
					((CalendarView)this).saveCurrentDate();
				else
					mActivity.clearCurrentDate();
				mActivity.handleMenuItemSelection(0, null);
			}
		} else if (tabTag == 1 || tabTag == R.id.naviPanelCharts) {
			if (screen != 2) {
				if (this instanceof TasksView)
					((TasksView)this).saveCurrentDate();
				else if (this instanceof CalendarView)
					((CalendarView)this).saveCurrentDate();
				mActivity.handleMenuItemSelection(2, null);
			}
		} else if (tabTag == 2 || tabTag == R.id.naviPanelCalendar) {
			// The cast only runs when screen is 3 because || short-circuits; on the calendar
			// screen, a switch happens only in multiple-select mode.
			if (screen != 3 
				|| ((CalendarView)this).isMultipleSelectMode) {
				if (this instanceof TasksView)
					((TasksView)this).saveCurrentDate();
				else if (this instanceof ChartsView)
					((ChartsView)this).saveCurrentDate();
				mActivity.handleMenuItemSelection(3, null);
			}
		} else if (tabTag == 3 || tabTag == R.id.naviPanelReports) {
			// Reports is reopened even when it is already showing, and it receives only the root
			// of the saved chain.
			saveStateAndLeaveOnlyRootScreen();
			mActivity.handleMenuItemSelection(19, savedState);
		} else if (tabTag == 4 || tabTag == R.id.naviPanelSettings) {
			if(screen!=4){
				saveStateAndLeaveOnlyRootScreen();
				mActivity.handleMenuItemSelection(4, savedState);
			}
		}
	}
	
	
	/**
	 * Replaces whatever the activity's top container holds with a freshly inflated panel, then
	 * caches the panel's controls for subclasses. The layout is inflated without a parent and then
	 * added with MATCH_PARENT parameters, so it fills the container.
	 */
	public void layoutTopPanel() {
		ViewGroup topPanel = mActivity.getLayoutTop();
		topPanel.removeAllViews();
		
		LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		View top = inflater.inflate(R.layout.tablet_top_panel_all, null); //do not attach it here
		topPanel.addView(top, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));	
		
		mActivity.updateTopPanelBackground();
		
		topPanelButtonLeft1 = (ImageView)topPanel.findViewById(R.id.topPanelIconLeft1);
		topPanelButtonLeft2 = (ImageView)topPanel.findViewById(R.id.topPanelIconLeft2);
		topPanelLabel = (TextView)topPanel.findViewById(R.id.topPanelLabel);
		topPanelEditText = (EditText)topPanel.findViewById(R.id.topPanelEditField);
		topPanelButtonRight = (ImageView)topPanel.findViewById(R.id.topPanelIconRight);
		topPanelButtonRight2 = (ImageView)topPanel.findViewById(R.id.topPanelIconRight2);
    }		
	
	public void handleHeaderBtn(int headerTag) { //to be overridden
    	setMode(headerTag);
	}
	
	/**
	 * Stores the mode and highlights the matching header, so the two stay in sync.
	 */
	protected void setMode(int mode) {
		this.mode = mode;
		mActivity.highlightHeader(mode);
	}
		
	public boolean isGoToTaskMenuEnabled() {
		return true;
	}
	
	public void handleGoToTaskMenuItem() {
		mActivity.handleMenuItemSelection(0, null);
	}
	
	public void handleBackBtn() {
	}
	
	public int getMode() {
		return mode; //The mode of the last user action (that was saved)
	}

	public boolean isSaved() {
    	return savedState != null;
    }
    
	public void clearSavedState() {
    	savedState = null;
    }

	/**
	 * Reopens the screen recorded in the previous bundle and passes that bundle back so it can be
	 * restored. For example, if the previous bundle's VIEW_ID is 2, it calls
	 * handleMenuItemSelection(2, bundle) and returns true. It returns false when nothing is saved.
	 */
	protected boolean showPreviousView() {
		boolean shown = false;
    	
    	if (savedState != null && savedState.containsKey(GLOBAL_KEY_PREVIOUS_BUNDLE)) {
    		@SuppressWarnings("unchecked")
			HashMap<String, Object> previousBundle = 
    			(HashMap<String, Object>)savedState.get(GLOBAL_KEY_PREVIOUS_BUNDLE);
        	int screen = (Integer)previousBundle.get(GLOBAL_KEY_VIEW_ID);
        	mActivity.handleMenuItemSelection(screen, previousBundle);
        	shown = true;
    	}
    	
    	return shown;
    }
    
    public int getScreenID() {
    	return screen;
    }
    
    //Saving and restoring methods region
	public void saveState() {
    }
    
    /**
     * Requires saveState to have assigned savedState, since the loop reads it straight away. It
     * walks the chain to the oldest bundle: with A holding B and B holding C, savedState ends as
     * C.
     */
    @SuppressWarnings("unchecked")
    public void saveStateAndLeaveOnlyRootScreen() {
    	saveState();
    	while (savedState.containsKey(GLOBAL_KEY_PREVIOUS_BUNDLE)) {
    		savedState = (HashMap<String, Object>)savedState.get(GLOBAL_KEY_PREVIOUS_BUNDLE);
    	}
    }
    //Saving and restoring methods region
    
    public MainActivity getActivity() {
    	return mActivity;
    }
    
    protected int[] getHeadersCaptions() {
    	return null; //Disable headers
    }
    
    public void onGone() {
    	
    }
    
    public void updateDate(boolean bFrom) {};
    public void updateTime() {};
    public void checkDropboxAuthSession() {};
    
    /**
     * Closes the soft keyboard attached to editText's window.
     */
    public void hideSoftKeyboard(EditText editText) {
    	InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
    
    /**
     * Changes nothing on small screens. On large screens the font is loaded from assets on each
     * call.
     */
    public void updateToggleButtonText(ToggleButton btn) {
    	boolean isChecked = btn.isChecked();
    	if (MainActivity.is_large_screen) {
    		Typeface myriad = Typeface.createFromAsset(mActivity.getAssets(), "fonts/MyriadPro_Regular.otf");
    		btn.setTypeface(myriad);
    			// Checked buttons show the on text aligned left, and unchecked buttons show the
    			// off text aligned right.
    			if (isChecked) {
    				btn.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
                 	btn.setPadding(0, 0, 0, 0);
 					btn.setText(mActivity.getString(R.string.switcher_on));
 					btn.setTextAppearance(mActivity, R.style.switcherOnStyle);
 				} else {
 					btn.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
 					btn.setPadding(0, 0, 0, 0);
 					btn.setText(mActivity.getString(R.string.switcher_off));
 					btn.setTextAppearance(mActivity, R.style.switcherOffStyle);
 				}
    		// Runs after setTextAppearance so this size replaces any size the style set: 12 under
    		// Theme2, otherwise 16.
    		if (mActivity.themeID == R.style.Theme2) {
   				btn.setTextSize(12);
			} else {
				btn.setTextSize(16);
			}
    	}    	
    }    
}
