/*
 * Shows a settings screen made of five panels (general, categories, notifications, statistics,
 * password) that live in one inflated layout. setupState hides the current panel and wires up the
 * requested one, reading and writing values through the Settings singleton's dict followed by
 * save. Categories are loaded from available_tasks_table through DbWork and shown by
 * CategoriesAdapter in a drag-sort list; edits go back as SQL, and closing the color dialog
 * reloads the panel. Statistics export checks fromDate and toDate, builds its output on an
 * AsyncTask, writes files under external storage, and then starts either a share chooser or the
 * print activity. Features gated on UPGRADED_TO_PRO save state and open the purchase dialog.
 */
package com.jalreza.android.schedule.views.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dravomex.dynamicpdf.Document;
import com.jalreza.android.schedule.MainActivity;
import com.jalreza.android.schedule.data.Category;
import com.jalreza.android.schedule.data.DbWork;
import com.jalreza.android.schedule.data.Settings;
import com.jalreza.android.schedule.data.StatisticsHelper;
import com.jalreza.android.schedule.helpers.ColorDialog;
import com.jalreza.android.schedule.helpers.DragSortListView;
import com.jalreza.android.schedule.helpers.EditTextKeyboardForCategories;
import com.jalreza.android.schedule.helpers.ListViewInScrollViewUtility;
import com.jalreza.android.schedule.helpers.PrintDialogActivity;
import com.jalreza.android.schedule.helpers.SetPasswordDialog;
import com.jalreza.android.schedule.helpers.TabletAlertDialog;
import com.jalreza.android.schedule.helpers.TabletColorDialog;
import com.jalreza.android.schedule.helpers.TabletSetPasswordDialog;
import com.jalreza.android.schedule.views.MiddleViewTemplate;
import com.jalreza.android.schedulelib.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * Passes 6 to the parent constructor. The constructor treats a bundle whose GLOBAL_KEY_VIEW_ID is
 * 6 as this view's own saved state rather than as the bundle of the screen it was opened from.
 */
public class SettingsGeneralView extends MiddleViewTemplate {

	/**
	 * Marker put into savedState just before the purchase dialog opens. When the constructor finds
	 * it in the incoming bundle, it reuses that bundle as savedState and removes the marker.
	 */
	private static final String KEY_INAPP_FROM_SETTINGS = "KEY_INAPP_FROM_SETTINGS";

	/**
	 * Index into llMain of the visible panel, or -1 before the first setupState call. While it is
	 * -1, disposePreviousState has nothing to hide.
	 */
	private int mState; // Current state
	/**
	 * State values double as indexes into llMain. Value 2 has no constant, so llMain[2] stays null
	 * and must never be passed to setupState.
	 */
	public static final int STATE_GENERAL_MAIN = 0; // states of UI
	public static final int STATE_GENERAL_CATEGORIES = 1;
	public static final int STATE_GENERAL_NOTIFICATIONS = 3;
	public static final int STATE_GENERAL_STATISTICS = 4;
	public static final int STATE_GENERAL_PASSWORD = 5;
	
	//general
	private Button btnGeneralWeekStart;
	private TextView tvGeneralWeekStart;
	private Button btnGeneralTaskDuration;
	private TextView tvGeneralTaskDuration;
	/**
	 * Backed directly by the categories list and recreated each time the categories panel is
	 * entered or reloaded.
	 */
	private ArrayAdapter<Category> adapter;

	/**
	 * Holds either Calendar.SUNDAY or Calendar.MONDAY. It maps to index 0 or 1 of weekStartDays;
	 * any value other than SUNDAY shows the second label.
	 */
	private Integer weekStartDay = Calendar.SUNDAY;
	/**
	 * Stored in settings as the millis of a calendar whose hour and minute encode the duration.
	 * Only those two fields are read back.
	 */
	private Long averageTaskDuration = 0L; //average task duration
	/**
	 * Shared by updateTime, updateAverageTaskDuration and the duration button. It is created only
	 * when the main panel is set up, so those paths need that panel to have been shown first.
	 */
	private GregorianCalendar calendar;
	/**
	 * Initial color and title for the color dialog. The add and edit handlers overwrite both just
	 * before opening it.
	 */
	private int colValue = R.color.grey;
	private String titleValue = "";
	
	private ArrayList<Category> logCategories = new ArrayList<Category>();

	private DragSortListView dslvCategories;
	private Button btnAddNewCategory;
	private ImageButton btnNewCategoryIcon;
	/**
	 * Loaded from the database in sortKey order and shared with CategoriesAdapter. remove and
	 * insert through the adapter change this same list.
	 */
	private ArrayList<Category> categories;
	/**
	 * True while rows show delete buttons and drag handles. getView, the add handler and the color
	 * button check it to decide what a tap does.
	 */
	private boolean bEditing = false;
	
	int currentRed =0, currentGreen =0, currentBlue =0; 
	String nameText = "";
	private DbWork db;
	private LayoutInflater inflater;
	
	//Panels of views:
	private LinearLayout[] llMain;
	
	//Another views data
	//Notifications
	private MediaPlayer mediaPlayer;
	private Button btnNotificationsSound;
	private TextView tvNotificationsSound;
	private ToggleButton tbNotificationsTaskStart;
	private ToggleButton tbNotificationsTaskFinish;
	
	private TextView tvSettingsNotificationsAdvance;
	private TextView tvSettingsNotificationsTaskStart;
	private TextView tvSettingsNotificationsTaskFinish;
	private Button btnSettingsNotificationsAdvance;
	
	private ToggleButton tbSettingsNotificationsAlarms;
	
	
	/**
	 * Display names for the notification sounds. The chosen index is stored as notification_sound
	 * and also indexes notificationSounds.
	 */
	final CharSequence[] items = {"None","Default sound", "Low Tone", "High Tone",
	        "Alarm Tone", "Guitar", "Proggy", "Saxx"};
	/**
	 * Index 0 holds the localized "none" text and indexes 1 to 60 hold the minute counts as text.
	 * A stored index therefore equals the advance in minutes, e.g. index 15 means 15 minutes.
	 */
	private CharSequence[] adv_items = new CharSequence[61];
	/**
	 * Raw sound resources parallel to items. Entries 0 and 1 are placeholders: CustomListener
	 * plays nothing for 0 and the system default sound for 1.
	 */
	final int[] notificationSounds = {
			0,
			0,
			R.raw.alarm1,
			R.raw.alarm2,
			R.raw.alarm3,
			R.raw.guitar_short,
			R.raw.proggy,
			R.raw.sax
	};
	/**
	 * Defaults to 1, the default sound, when notification_sound has never been stored.
	 */
	Integer soundIndex = 1;
	
	// Statistics view data
	private Button btnStatisticsFrom;
	private Button btnStatisticsTo;
	private TextView tvStatisticsFrom;
	private TextView tvStatisticsTo;
	/**
	 * Set by updateDate and null until the user picks a date. While either end is null,
	 * printStatistics and sendStatistics show the incorrect-dates message.
	 */
	private Date fromDate = null;
	private Date toDate = null;

	private ToggleButton tbStatisticsCsv;
	private ToggleButton tbStatisticsPdf;
	/**
	 * Rebuilt in sendEmailPart1 when statistics_pdf is on and reset to null otherwise.
	 * sendEmailPart2 draws it to Statistics.pdf.
	 */
	private Document pdfStat;
	
	
	private String[] months;
	private String[] weekStartDays;
	
	/**
	 * Loads month and weekday names, decides whether the bundle restores this view, swaps in the
	 * settings layout, fills adv_items and shows a panel. On a restore, the panel comes from
	 * GLOBAL_KEY_MODE and the state argument is ignored. Otherwise a new savedState is made that
	 * keeps the incoming bundle under PREVIOUS_BUNDLE.
	 */
	public SettingsGeneralView(MainActivity activity, HashMap<String, Object> bundle,	int state) {
		super(activity, 6);
		Resources res = activity.getResources();
		months = res.getStringArray(R.array.month_names_short);
		weekStartDays = res.getStringArray(R.array.week_start_days);
		// On large screens, opening straight into statistics highlights navigation entry 19.
		if (MainActivity.is_large_screen){
			if(state == STATE_GENERAL_STATISTICS){
				activity.updateNaviPanelHL(19);//for highlight button
			}
		}
		
		// The bundle must hold GLOBAL_KEY_VIEW_ID as an Integer for this unboxing comparison.
		if (6 == (Integer) bundle.get("GLOBAL_KEY_VIEW_ID")) {
			// restore data
			if (bundle.containsKey(KEY_INAPP_FROM_SETTINGS)) {
				savedState = bundle;
				setInappFromSettings(savedState, false);
			} else {
				savedState = (HashMap<String, Object>) bundle
						.get("PREVIOUS_BUNDLE");
			}
			// Show the right mode
			state = (Integer) bundle.get("GLOBAL_KEY_MODE");
		} else {
			savedState = new HashMap<String, Object>();
			savedState.put("PREVIOUS_BUNDLE", bundle);
		}
		// Set to -1 so the first setupState call cannot match the current state and
		// disposePreviousState hides nothing.
		mState = -1;
		db = mActivity.getDB();
		inflater = (LayoutInflater) this.mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The middle area is cleared before the new layout is added, so the activity-wide
		// findViewById calls in setupGenericView find the panels of this layout.
		mActivity.getLayoutMiddle().removeAllViews();
		View rootView = inflater.inflate(MainActivity.getLayoutID(R.layout.content_settings_general, R.layout.tablet_content_settings_general), null);
		mActivity.getLayoutMiddle().addView(rootView, 0,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));
		
		// Filled before setupState because the notifications panel indexes adv_items to show the
		// stored advance.
		adv_items[0] =  mActivity.getString(R.string.dlg_advance_time_none);
		for(int i = 1; i<61; i++){
			adv_items[i] = Integer.toString(i);
		}
		setupGenericView();
		setupState(state);

	}
	/**
	 *  Lay up panels of main views: main, categories, notifications, statistics, password
	 */
	private void setupGenericView() {
		
		// Sized 6 so the state constants can index it directly; slot 2 is left empty.
		llMain = new LinearLayout[6];
		llMain[STATE_GENERAL_MAIN] = (LinearLayout) mActivity
				.findViewById(R.id.llSettingsGeneral);
		llMain[STATE_GENERAL_CATEGORIES] = (LinearLayout) mActivity
				.findViewById(R.id.llSettingsGeneralCategories);
		llMain[STATE_GENERAL_NOTIFICATIONS] = (LinearLayout) mActivity
				.findViewById(R.id.llSettingsGeneralNotifications);
		llMain[STATE_GENERAL_STATISTICS] = (LinearLayout) mActivity
				.findViewById(R.id.llSettingsGeneralStatistics);
		llMain[STATE_GENERAL_PASSWORD] = (LinearLayout) mActivity
				.findViewById(R.id.llSettingsGeneralPassword);
		
		// The top panel is prepared only on large screens, and every later use of topPanelLabel or
		// the top buttons is guarded by the same check.
		if(MainActivity.is_large_screen){
			layoutTopPanel();
		}
	}

	/**
	 * Hides the current panel, binds the views and listeners of the target panel from stored
	 * settings, shows that panel and records the new state. A request for the current state
	 * returns at once, so reloading a panel means switching to another state first, as the dismiss
	 * listeners do with MAIN then CATEGORIES.
	 */
	protected void setupState(int stateToSet) {
		if (stateToSet == mState) {//if trying to set a state as the current one, do nothing
			System.out.println("Tries to setup for an existing state, so return");
			return;
		}
		disposePreviousState(stateToSet);
		switch(stateToSet){
		case STATE_GENERAL_MAIN:
			LinearLayout ll = llMain[STATE_GENERAL_MAIN];
			if(MainActivity.is_large_screen){
				topPanelLabel.setVisibility(View.VISIBLE);
				topPanelLabel.setText(mActivity.getText(R.string.settings_general));
			}
			Settings settings = Settings.getInstance(mActivity);
			calendar = new GregorianCalendar();
			btnGeneralWeekStart = (Button)ll.findViewById(R.id.btnSettingsGeneralWeekStart);
			btnGeneralWeekStart.setOnClickListener(mBtnGeneralWeekStartListener);
			tvGeneralWeekStart = (TextView)ll.findViewById(R.id.tvSettingsGeneralWeekStart);
			
			// When week_start_day is missing, the Sunday default is shown and written back so
			// later reads find a value.
			if(settings.containsKey("week_start_day")){
				weekStartDay = (Integer) settings.getObject("week_start_day");
				tvGeneralWeekStart.setText(weekStartDays[weekStartDay == Calendar.SUNDAY ? 0 : 1]);
			} else {
				tvGeneralWeekStart.setText(weekStartDays[weekStartDay == Calendar.SUNDAY ? 0 : 1]);
				settings.dict.put("week_start_day", weekStartDay);
				settings.save();
			}
			
			btnGeneralTaskDuration = (Button)ll.findViewById(R.id.btnSettingsGeneralTaskDuration);
			btnGeneralTaskDuration.setOnClickListener(mBtnGeneralTaskDurationListener);
			tvGeneralTaskDuration = (TextView)ll.findViewById(R.id.tvSettingsGeneralTaskDuration);
			// Needs calendar, created a few lines above, and tvGeneralTaskDuration bound before it
			// runs.
			updateAverageTaskDuration();
			ll.setVisibility(View.VISIBLE);
			break;
		case STATE_GENERAL_CATEGORIES:
			if(MainActivity.is_large_screen){
				topPanelLabel.setVisibility(View.VISIBLE);
				topPanelButtonRight.setVisibility(View.VISIBLE);
				topPanelLabel.setText(mActivity.getText(R.string.large_top_panel_CategoriesEdit));
				topPanelButtonRight.setImageResource(mActivity.getThemeAttribute(R.attr.btn_topbar_edit)	);
				topPanelButtonRight.setOnClickListener(mTopPanelEditClickListener);
			}
			ll = llMain[STATE_GENERAL_CATEGORIES];
			// Reloads from the database on each entry, so changes made by the color dialog appear
			// after its dismiss listener reruns this state.
			loadCategories();
			// A new adapter is built over the freshly loaded list, because the old adapter still
			// refers to the previous list object.
			adapter = new CategoriesAdapter();
			btnAddNewCategory = (Button)ll.findViewById(R.id.btnAddNewCategory);
			btnNewCategoryIcon = (ImageButton)ll.findViewById(R.id.btnNewCategoryIcon);
			btnAddNewCategory.setOnClickListener(mAddNewCategoryClickListener);
			btnNewCategoryIcon.setOnClickListener(mAddNewCategoryClickListener);
			
			dslvCategories = (DragSortListView) ll.findViewById(R.id.dslvSettingsCategories);
		    dslvCategories.setAdapter(adapter);
		    
		    dslvCategories.setDropListener(onDrop);
		    dslvCategories.setRemoveListener(onRemove);
		    
		    // Called again after every change to the list rows in this class, so the list's height
		    // follows its row count.
		    ListViewInScrollViewUtility.setListViewHeightBasedOnChildren(dslvCategories);

		    ll.setVisibility(View.VISIBLE);
			break;
	
		case STATE_GENERAL_NOTIFICATIONS:
			ll = llMain[STATE_GENERAL_NOTIFICATIONS];
			if(MainActivity.is_large_screen){
				topPanelLabel.setVisibility(View.VISIBLE);
				topPanelLabel.setText(mActivity.getText(R.string.settings_notifications));
			}
			settings = Settings.getInstance(mActivity);
			
			// Releases the player from an earlier visit before making a new one. CustomListener
			// and the sound dialog's dismiss listener both use this field.
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
			mediaPlayer = new MediaPlayer();
			// The activity's volume keys then adjust the music stream while previews play.
			mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			
			btnNotificationsSound = (Button) ll.findViewById(R.id.btnSettingsNotificationsSound);
			btnNotificationsSound.setOnClickListener(mBtnNotificationsSoundListener);
			tvNotificationsSound = (TextView) ll.findViewById(R.id.tvSettingsNotificationsSound);
			
			// The stored index is used directly into items. When it is absent, the default index 1
			// is shown and saved.
			if(settings.containsKey("notification_sound")){
				soundIndex = (Integer) settings.getObject("notification_sound");
				tvNotificationsSound.setText(items[soundIndex]);
			} else {
				tvNotificationsSound.setText(items[soundIndex]);
				settings.dict.put("notification_sound", soundIndex);
				settings.save();
			}
			
			tbNotificationsTaskStart = (ToggleButton) ll.findViewById(R.id.tbSettingsNotificationsTaskStart);
			tbNotificationsTaskStart.setOnClickListener(mSwitchTaskStartListener);
			// A missing task_start shows as on but is not written back, unlike the week start and
			// the sound.
			if(settings.containsKey("task_start")){
				tbNotificationsTaskStart.setChecked((Boolean) settings.getObject("task_start"));
			} else {
				tbNotificationsTaskStart.setChecked(true);
			}
			updateToggleButtonText(tbNotificationsTaskStart);
			
			tbNotificationsTaskFinish = (ToggleButton) ll.findViewById(R.id.tbSettingsNotificationsTaskFinish);
			tbNotificationsTaskFinish.setOnClickListener(mSwitchTaskFinishListener);
			if(settings.containsKey("task_finish")){
				tbNotificationsTaskFinish.setChecked((Boolean) settings.getObject("task_finish"));
			} else {
				tbNotificationsTaskFinish.setChecked(true);
			}
			updateToggleButtonText(tbNotificationsTaskFinish);
			
			tvSettingsNotificationsAdvance = (TextView) ll.findViewById(R.id.tvSettingsNotificationsAdvance);
			btnSettingsNotificationsAdvance = (Button) ll.findViewById(R.id.btnSettingsNotificationsAdvance);
			btnSettingsNotificationsAdvance.setOnClickListener(mSwitchNotificationAdvanceListener);
			// The stored value is an index into adv_items. Index 0 shows the none text with no
			// suffix, and index 15 shows "15 min".
			if(settings.containsKey("notification_advance_time")){
				int idx = (Integer) settings.getObject("notification_advance_time");
				tvSettingsNotificationsAdvance.setText(adv_items[idx] + (idx == 0 ? "" : " min") );
			} else {
				tvSettingsNotificationsAdvance.setText(adv_items[0]);
			}
			
			// The master alerts toggle is bound only on large screens. updateButtonsState needs
			// both task labels, so they are looked up before it runs.
			if(MainActivity.is_large_screen){
				tbSettingsNotificationsAlarms = (ToggleButton) ll.findViewById(R.id.tbSettingsNotificationsAlarms);
				tbSettingsNotificationsAlarms.setOnClickListener(mSwitchNotificationAlertsListener);
				if(settings.containsKey("notification_alert")){
					tbSettingsNotificationsAlarms.setChecked((Boolean) settings.getObject("notification_alert"));
				} else {
					tbSettingsNotificationsAlarms.setChecked(true);
				}
				updateToggleButtonText(tbSettingsNotificationsAlarms);
				
				tvSettingsNotificationsTaskStart = (TextView) ll.findViewById(R.id.tvSettingsNotificationsTaskStart);
				tvSettingsNotificationsTaskFinish= (TextView) ll.findViewById(R.id.tvSettingsNotificationsTaskFinish);
				updateButtonsState();
			}
			
			
			ll.setVisibility(View.VISIBLE);
			break;
		case STATE_GENERAL_STATISTICS:
			ll = llMain[STATE_GENERAL_STATISTICS];
			settings = Settings.getInstance(mActivity);
			
			btnStatisticsFrom = (Button) ll.findViewById(R.id.btnSettingsStatisticsFrom);
			btnStatisticsTo = (Button) ll.findViewById(R.id.btnSettingsStatisticsTo);
			btnStatisticsFrom.setOnClickListener(mBtnStatisticsFromListener);
			btnStatisticsTo.setOnClickListener(mBtnStatisticsToListener)	;
			tvStatisticsFrom = (TextView) ll.findViewById(R.id.tvSettingsStatisticsFrom);
			tvStatisticsTo = (TextView) ll.findViewById(R.id.tvSettingsStatisticsTo);
			
			// On large screens the top panel gets the send and print buttons with their icons. On
			// phones those listeners are not attached here.
			if (MainActivity.is_large_screen) {
				topPanelLabel.setVisibility(View.VISIBLE);
				topPanelButtonRight.setVisibility(View.VISIBLE);
				topPanelButtonRight2.setVisibility(View.VISIBLE);
				topPanelButtonRight.setOnClickListener(mBtnStatisticsSendListener);
				topPanelButtonRight2.setOnClickListener(mBtnStatisticsPrintListener);
				topPanelLabel.setText(mActivity.getResources().getStringArray(R.array.large_panel_buttons)[3]);
				topPanelButtonRight.setImageResource(mActivity.getThemeAttribute(R.attr.btn_topbar_send));
				topPanelButtonRight2.setImageResource(mActivity.getThemeAttribute(R.attr.btn_topbar_print));
			}
			
			tbStatisticsPdf = (ToggleButton) ll.findViewById(R.id.tbSettingsStatisticsPdf);
			tbStatisticsPdf.setOnClickListener(mSwitchPdfListener);
			// Missing values default to PDF on and CSV off. Both are written back, so the lookups
			// in sendEmailPart1 see the same values the toggles show.
			if(settings.containsKey("statistics_pdf")){
				tbStatisticsPdf.setChecked((Boolean) settings.getObject("statistics_pdf"));
			} else {
				settings.dict.put("statistics_pdf", true);
				settings.save();
				tbStatisticsPdf.setChecked(true);
			}
			updateToggleButtonText(tbStatisticsPdf);
			
			tbStatisticsCsv = (ToggleButton) ll.findViewById(R.id.tbSettingsStatisticsCsv);
			tbStatisticsCsv.setOnClickListener(mSwitchCsvListener);
			if(settings.containsKey("statistics_csv")){
				tbStatisticsCsv.setChecked((Boolean) settings.getObject("statistics_csv"));
			} else {
				settings.dict.put("statistics_csv", false);
				settings.save();
				tbStatisticsCsv.setChecked(false);
			}
			updateToggleButtonText(tbStatisticsCsv);
			
			ll.setVisibility(View.VISIBLE);
			break;
			
		case STATE_GENERAL_PASSWORD:
			ll = llMain[STATE_GENERAL_PASSWORD];
			settings = Settings.getInstance(mActivity);
			
			ToggleButton tbPassword = (ToggleButton) ll.findViewById(R.id.tbSettingsPassword);
			tbPassword.setOnClickListener(mSwitchPasswordListener);
			// A missing password_enabled is saved as false and shown unchecked.
			if(settings.containsKey("password_enabled")){
				tbPassword.setChecked((Boolean) settings.getObject("password_enabled"));
			} else {
				settings.dict.put("password_enabled", false);
				settings.save();
				tbPassword.setChecked(false);
			}
			
			
			// Here the toggle text is refreshed only on large screens.
			if(MainActivity.is_large_screen){
				topPanelLabel.setText(R.string.settings_password);
				topPanelLabel.setVisibility(View.VISIBLE);
				updateToggleButtonText(tbPassword);
			}
			
			ll.setVisibility(View.VISIBLE);
			break;
		}
		mState = stateToSet;
		
	}

	/**
	 * Reads every row in sortKey order into a new list. Rows with id 0 or below are skipped,
	 * except Integer.MIN_VALUE, which is kept, and the delete handler refuses to remove it.
	 * Example: ids 5, 0, MIN_VALUE and -2 give a list of 5 and MIN_VALUE. If the query returns
	 * null, the list stays empty.
	 */
	private void loadCategories() {
		Cursor c = db.executeQuery("select id as _id, name, red, green, blue, sortKey from "
				+ "available_tasks_table" + " order by sortKey ASC");
		categories = new ArrayList<Category>();
		if (c != null){
			while (c.moveToNext()) {
				Category category = new Category(c.getInt(0), c.getString(1),
						c.getInt(2), c.getInt(3), c.getInt(4), c.getInt(5));
				if (category.id != Integer.MIN_VALUE && category.id <= 0)
					continue;
				categories.add(category);
			}
		c.close();
		}
	}

	/**
	 * Linear search over the loaded list that returns null when no category has the id.
	 */
	public Category getCategoryById(int id) {
		for (Category category : categories) {
			if (category.id == id) {
				return category;
			}
		}
		return null;
	}

	/**
	 * Returns 0 when the id is not found, which looks the same as a match at the first position.
	 */
	public int getCategoryPositionById(int id) {
		for (int i =0 ;i< categories.size(); i++) {
			if (categories.get(i).id == id) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public void saveState() {
		savedState.put("GLOBAL_KEY_VIEW_ID", screen);
		savedState.put("GLOBAL_KEY_MODE",  mState);
	}

	@Override
	public void handleBackBtn() {
		if (!mActivity.isGlobalProgressVisible()) {
			if(mState == STATE_GENERAL_STATISTICS){
				mActivity.showQuitDialog();
			}else{
				showPreviousView();
			}
		}
	}

	@Override
	public void updateTime() {
		int[] time = mActivity.getTime();
		int h = time[0];
		int m = time[1];
		calendar.set(GregorianCalendar.HOUR_OF_DAY, h);
		calendar.set(GregorianCalendar.MINUTE, m);
		Settings settings = Settings.getInstance(mActivity);
		settings.dict.put("average_task_duration", calendar.getTimeInMillis());
		settings.save();
		updateAverageTaskDuration();
	}
	
	/**
	 * With bSet true, the marker key is added to the bundle; with false, it is removed. Callers
	 * pass savedState.
	 */
	public void setInappFromSettings(HashMap<String, Object> bundle, boolean bSet) {
		if (bSet)
			bundle.put(KEY_INAPP_FROM_SETTINGS, true);
		else
			bundle.remove(KEY_INAPP_FROM_SETTINGS);
	}

	@Override
	public void onGone() {
		if (MainActivity.is_large_screen) {
			mActivity.getLayoutTop().removeAllViews();
		}
	}

	public int getState() {
		return mState;
	}

	/**
	 * Toggles editing from the tablet top bar. Leaving editing writes each row's position as its
	 * sortKey and reloads the list from the database. Example: dragging the third category to the
	 * top gives it sortKey 0 and moves the other two to 1 and 2. Entering editing only swaps the
	 * icon and redraws rows so delete buttons and handles appear.
	 */
	View.OnClickListener mTopPanelEditClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (bEditing) {
				topPanelButtonRight.setImageResource(mActivity.getThemeAttribute(R.attr.btn_topbar_edit));
				
				// adapter.getItem reads the shared categories list, so the order left by drops is
				// the order stored.
				for (int i = 0; i < categories.size(); i++) { //TODO use update and transaction?
					Category c = adapter.getItem(i);
					db.executeDDL("update " + "available_tasks_table" + " set sortKey=" + i + 
							" where id=" + c.id + ";");
				}
				loadCategories();
				adapter = new CategoriesAdapter();
				dslvCategories.setAdapter(adapter);
				ListViewInScrollViewUtility.setListViewHeightBasedOnChildren(dslvCategories);
				bEditing = false;
			} else {
				topPanelButtonRight.setImageResource(mActivity.getThemeAttribute(R.attr.btn_topbar_checkmark));
				adapter.notifyDataSetChanged();
				ListViewInScrollViewUtility.setListViewHeightBasedOnChildren(dslvCategories);
				bEditing = true;
			}
		}
	};
	
	
	/** Called when user hits Password ToggleButton */
	private View.OnClickListener mSwitchPasswordListener = new View.OnClickListener() {
	    // Turning the toggle on opens the phone or tablet set-password dialog with the toggle, and
	    // password_enabled is not saved here. Turning it off saves false at once.
	    public void onClick(View view) {
	        // Is the toggle on?
	    	ToggleButton tbPassword = (ToggleButton)view;
	        boolean on = tbPassword.isChecked();
	        if(on){
		        
		        if(MainActivity.is_large_screen){
		        	updateToggleButtonText(tbPassword);
		        	showTabletSetPasswordDialog(tbPassword);
	        	} else {
	        		showSetPasswordDialog(tbPassword);
	        	}
	        } else {
	        	Settings settings = Settings.getInstance(mActivity);
				settings.dict.put("password_enabled", tbPassword.isChecked());
				settings.save();
	        	if(MainActivity.is_large_screen){
		        	updateToggleButtonText(tbPassword);
	        	}
	        }
	        
	    }
	};
	
	private void showSetPasswordDialog(ToggleButton btn) {
		SetPasswordDialog dlg = new SetPasswordDialog(this, btn);
		dlg.show();		
	}
	
	private void showTabletSetPasswordDialog(ToggleButton btn) {
		TabletSetPasswordDialog dlg = new TabletSetPasswordDialog(this, btn);
		dlg.show();		
	}
	

	/** Called when user hits Notifications button */
	private View.OnClickListener mBtnNotificationsSoundListener = new View.OnClickListener() {
		
		// Only pro users get the picker; others get the purchase dialog after saveState sets the
		// marker. Each selection is saved immediately, so Cancel writes back curSound, captured
		// when the dialog opened, and Set just refreshes the label.
		public void onClick(View v) {
			final Settings settings = Settings.getInstance(mActivity);
			if (Settings.getInstance(mActivity).containsKey("UPGRADED_TO_PRO") && (Boolean) Settings
					.getInstance(mActivity).getObject("UPGRADED_TO_PRO")) {
				// Relies on notification_sound existing, which the notifications panel ensures by
				// writing a default.
				final int curSound = (Integer) settings.getObject("notification_sound");
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle(R.string.settings_pick_sound);
				builder.setPositiveButton(R.string.settings_set, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						tvNotificationsSound.setText(items[(Integer) settings.getObject("notification_sound")]);
						dialog.cancel();
					}
				});
				builder.setNegativeButton(R.string.settings_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						soundIndex = curSound;
						settings.dict.put("notification_sound", curSound);
						settings.save();
						dialog.cancel();
					}
				});
				// Left empty on purpose: after show(), the neutral button gets CustomListener.
				// Replacing the button's own click listener lets a press play the sound without
				// closing the dialog.
				builder.setNeutralButton(R.string.settings_play, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						
					}
				});
				builder.setSingleChoiceItems(items, soundIndex, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						soundIndex = item;
						settings.dict.put("notification_sound", item);
						settings.save();
					}
				});
				AlertDialog alert = builder.create();
				// Stops any preview however the dialog closes.
				alert.setOnDismissListener(new DialogInterface.OnDismissListener(){
					public void onDismiss(DialogInterface dialog) {
						mediaPlayer.stop();
					}
				});
				alert.show();
				// AlertDialog creates its buttons only in show(), so the button is fetched and
				// rewired after that call.
				Button theButton = alert.getButton(DialogInterface.BUTTON_NEUTRAL);
				theButton.setOnClickListener(new CustomListener(alert));
			} else {
				saveState();
				setInappFromSettings(savedState, true);
				SettingsMainView.showPurchaseProVersionDialog(mActivity, savedState);
			}
		}
	};

	/** Called when user hits notification advance button */
	private View.OnClickListener mSwitchNotificationAdvanceListener = new View.OnClickListener() {
		
		// No item is preselected (-1). Each tap saves notification_advance_time at once, so
		// Discard closes without undoing a tap, and Accept refreshes the label from the stored
		// index, defaulting to 0.
		public void onClick(View v) {
			final Settings settings = Settings.getInstance(mActivity);
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle(mActivity.getString(R.string.dlg_advance_picker_title));
			builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					int idx = (Integer) settings.getObject("notification_advance_time", 0);
					tvSettingsNotificationsAdvance.setText(adv_items[idx] + (idx == 0 ? "" : " min"));
					dialog.cancel();
				}
			});
			builder.setNegativeButton("Discard", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.setSingleChoiceItems(adv_items, -1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					settings.dict.put("notification_advance_time", item);
					settings.save();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	};
	
	/** Called when user hits Task Start */
	View.OnClickListener mSwitchTaskStartListener = new View.OnClickListener() {
        // Saves the new checked state under task_start and updates the toggle text.
        public void onClick(View view) {
        	Settings settings = Settings.getInstance(mActivity);
			settings.dict.put("task_start", tbNotificationsTaskStart.isChecked());
			settings.save();
			updateToggleButtonText(tbNotificationsTaskStart);
        }
    };

	/** Called when user hits Task Finish */
	View.OnClickListener mSwitchTaskFinishListener = new View.OnClickListener() {
        // Saves the new checked state under task_finish and updates the toggle text.
        public void onClick(View view) {
        	Settings settings = Settings.getInstance(mActivity);
			settings.dict.put("task_finish", tbNotificationsTaskFinish.isChecked());
			settings.save();
			updateToggleButtonText(tbNotificationsTaskFinish);
        }
    };


	/** Called when user hits Alerts toggle */
	View.OnClickListener mSwitchNotificationAlertsListener = new View.OnClickListener() {
        // Besides saving notification_alert, it enables or greys out the dependent notification
        // controls.
        public void onClick(View view) {
        	Settings settings = Settings.getInstance(mActivity);
			settings.dict.put("notification_alert", tbSettingsNotificationsAlarms.isChecked());
			settings.save();
			updateToggleButtonText(tbSettingsNotificationsAlarms);
			updateButtonsState();
        }
    };
	

	/**
	 * The activity owns the date dialogs; this view passes only the dialog id, 0 here and 1 for
	 * the other button.
	 */
	private View.OnClickListener mBtnStatisticsFromListener = new View.OnClickListener() {
		public void onClick(View v) {
			mActivity.showDialog(0);
		}
	};

	private View.OnClickListener mBtnStatisticsToListener = new View.OnClickListener() {
		public void onClick(View v) {
			mActivity.showDialog(1);
		}
	};

	private View.OnClickListener mBtnStatisticsSendListener = new View.OnClickListener() {
		public void onClick(View v) {
			sendStatistics();
		}
	};

	private View.OnClickListener mBtnStatisticsPrintListener = new View.OnClickListener() {
		public void onClick(View v) {
			printStatistics();
		}
	};
	
	@Override
	public void updateDate(boolean bFrom) {
		int[] date = mActivity.getDate();
		if(bFrom){
			tvStatisticsFrom.setText(months[date[1]] + " " + date[2] + ", " +  date[0] + " ");
			GregorianCalendar calendar = new GregorianCalendar(date[0], date[1], date[2]);
			fromDate = calendar.getTime();
		} else {
			tvStatisticsTo.setText(months[date[1]] + " " + date[2] + ", " +  date[0] + " ");
			GregorianCalendar calendar = new GregorianCalendar(date[0], date[1], date[2]);
			toDate = calendar.getTime();
		}
	}
	
	/**
	 * Shows the stored duration as zero-padded HH:mm, e.g. 9 minutes past 2 shows "02:09". With
	 * nothing stored it shows "00:30", the same 0 h 30 min the duration button seeds into the
	 * pickers.
	 */
	private void updateAverageTaskDuration(){
		Settings settings = Settings.getInstance(mActivity);
		if(settings.containsKey("average_task_duration")){
			averageTaskDuration = (Long) settings.getObject("average_task_duration");
			calendar.setTimeInMillis(averageTaskDuration);
			String hour = String.format("%02d", calendar.get(GregorianCalendar.HOUR_OF_DAY)); 
			String minute = String.format("%02d", calendar.get(GregorianCalendar.MINUTE));
			tvGeneralTaskDuration.setText(hour + ":" + minute );
		} else {
			tvGeneralTaskDuration.setText("00:30");
		}
	}
	
	/** Called when user hits DeleteCategory button */
	private android.view.View.OnClickListener mDeleteCategoryClickListener = new View.OnClickListener() {
		// The tag carries the category id set in getView. Id Integer.MIN_VALUE is refused with a
		// centered toast; any other id asks for confirmation and calls deleteCategory only on yes.
		public void onClick(View v) {
			final Integer tag = (Integer) v.getTag();// When creating a new button some tag must be in it, otherwise null pointer
			
			if (tag == Integer.MIN_VALUE) {
				Toast toast = Toast.makeText(mActivity,
						R.string.delete_calendars_category_msg,
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {
				
				if(MainActivity.is_large_screen){
					TabletAlertDialog dialog = new TabletAlertDialog(mActivity,
							R.string.settings_categories_delete_message);
					dialog.setPositiveButton(R.string.dlg_yes_btn);
					dialog.setNegativeButton(R.string.dlg_no_btn);
					
					dialog.setDialogResult(new TabletAlertDialog.AlertDialogListener() {
						public void onClick(boolean value) {
							if (value) {
								deleteCategory(tag);
							}
						}
					});
					dialog.show();	
		
				} else {
				AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
				dialog.create();
				dialog.setMessage(mActivity
						.getString(R.string.settings_categories_delete_message));
				
				dialog.setPositiveButton(
						mActivity.getString(R.string.dlg_yes_btn),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// yes
								deleteCategory(tag);
							}
						});

				dialog.setNegativeButton(
						mActivity.getString(R.string.dlg_no_btn),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// no
							}
						});

				dialog.show();
				}
			}
		}
	};

	/**
	 * Shows create new category / edit dialog
	 */
	private void showColorDialog(final int categoryID,
			final boolean isNewCategory) {
		ColorDialog.ColorDialogListener listener = new ColorDialog.ColorDialogListener() {

			@Override
			public void onClick(int color, String title) {
				int red = Color.red(color);
				int green = Color.green(color);
				int blue = Color.blue(color);
				if (isNewCategory) {
					// The shift runs before the insert so that the new row alone holds sortKey 0.
					db.executeDDL("update available_tasks_table set sortKey=(sortKey + 1);");
					db.addCategory(title, red, green, blue, 0);
				} else {
					// quotes in the title are doubled for the SQL literal
					String sql = String
							.format("UPDATE available_tasks_table SET name='%s', red=%d, green=%d, blue=%d WHERE id=%d",
									String.valueOf(title).replace("'", "''"), red, green, blue, categoryID);
					db.executeDDL(sql);
				}
			}
		};

		// Stored in the field so that updateLayout can rescale the picker later.
		colorDialog = new ColorDialog(mActivity, colValue, titleValue, listener);
		colorDialog.setPositiveButton();
		colorDialog.setNegativeButton();
		
		colorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// MAIN is set first because setupState ignores a request for the state already
				// shown. Switching back to CATEGORIES then reloads the rows from the database.
				setupState(STATE_GENERAL_MAIN);
				setupState(STATE_GENERAL_CATEGORIES);
			}
		});
		colorDialog.show();
	}
	
	/**
	 * Same flow as showColorDialog, but with the tablet dialog. It is held only in a local, so
	 * updateLayout does not rescale it.
	 */
	private void showTabletColorDialog(final int categoryID,
			final boolean isNewCategory) {
		TabletColorDialog.ColorDialogListener listener = new TabletColorDialog.ColorDialogListener() {

			@Override
			public void onClick(int color, String title) {
				int red = Color.red(color);
				int green = Color.green(color);
				int blue = Color.blue(color);
				if (isNewCategory) {
					db.executeDDL("update available_tasks_table set sortKey=(sortKey + 1);");
					db.addCategory(title, red, green, blue, 0);
				} else {
					// quotes in the title are doubled for the SQL literal
					String sql = String
							.format("UPDATE available_tasks_table SET name='%s', red=%d, green=%d, blue=%d WHERE id=%d",
									String.valueOf(title).replace("'", "''"), red, green, blue, categoryID);
					db.executeDDL(sql);
				}
			}
		};

		TabletColorDialog colorDialog = new TabletColorDialog(mActivity, colValue, titleValue, listener);
		
		colorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				setupState(STATE_GENERAL_MAIN);
				setupState(STATE_GENERAL_CATEGORIES);
			}
		});
		colorDialog.show();
	}
	

	/** Called when user hits NewCategoryIcon */
	private View.OnClickListener mAddNewCategoryClickListener = new View.OnClickListener() {
        // Users without UPGRADED_TO_PRO get the purchase dialog. Pro users outside editing get a
        // dialog preset to grey and the default title, with categoryID 0 because new rows do not
        // use it. During editing a tap does nothing.
        public void onClick(View v) {
        	boolean isProVersion = false;
    		if (Settings.getInstance(mActivity).containsKey("UPGRADED_TO_PRO") && (Boolean) Settings
    				.getInstance(mActivity).getObject("UPGRADED_TO_PRO")) {
    			isProVersion = true;
    		}
        	if(!isProVersion){
        		saveState();
				setInappFromSettings(savedState, true);
				SettingsMainView.showPurchaseProVersionDialog(mActivity, savedState);
    		} else {
    			if (!bEditing) {
    				colValue = mActivity.getResources().getColor(R.color.grey);
    				titleValue = mActivity.getString(R.string.title);
    				if(MainActivity.is_large_screen){
    					showTabletColorDialog(0, true);
    				} else {
        				showColorDialog(0, true);
    				}
    			}
    		}
        }
    };
	
	/**
	 * Filled on the background thread by sendEmailPart1, with planned CSV at index 0 and actual
	 * CSV at index 1. An entry stays null when it was not generated, and the field is cleared
	 * after sending.
	 */
	private String[] csvStat;

	View.OnClickListener mSwitchCsvListener = new View.OnClickListener() {
		public void onClick(View view) {
        	Settings settings = Settings.getInstance(mActivity);
			settings.dict.put("statistics_csv", tbStatisticsCsv.isChecked());
			settings.save();
			updateToggleButtonText(tbStatisticsCsv);
		}
	};

	View.OnClickListener mSwitchPdfListener = new View.OnClickListener() {
        public void onClick(View view) {
        	Settings settings = Settings.getInstance(mActivity);
			settings.dict.put("statistics_pdf", tbStatisticsPdf.isChecked());
			settings.save();
			updateToggleButtonText(tbStatisticsPdf);
        }
    };
    
	/**
	 * Checks the selected dates and starts a task that builds the statistics
	 * file and opens it in the print dialog.
	 */
	public void printStatistics() {
		// Both ends must be chosen and from must not be after to. Equal dates pass and cover a
		// single day once sendEmailPart1 extends the end.
		if ((fromDate == null) || (toDate == null)
				|| (fromDate.getTime() > toDate.getTime())) {
			showExportProblemDialog(R.string.settings_statistics_incorrect_dates);
		} else {
			printStatisticsTask();
		}

	}
	/**
	 * Start a new task for email via ASyncTask to generate the statistics file
	 * and then we attach the file to the email using a new intent.
	 */
	public void sendStatistics() {
		if ((fromDate == null) || (toDate == null)
				|| (fromDate.getTime() > toDate.getTime())) {
			showExportProblemDialog(R.string.settings_statistics_incorrect_dates);
		} else {
			sendEmailTask();
		}

	}

	/**
	 * Shows msgID with one OK button. The tablet listener ignores the result, and the phone button
	 * just cancels.
	 */
	private void showExportProblemDialog(int msgID) {
		if(MainActivity.is_large_screen){
			TabletAlertDialog dialog = new TabletAlertDialog(mActivity,
					msgID);

			dialog.setPositiveButton(R.string.dlg_ok_btn);
			dialog.setDialogResult(new TabletAlertDialog.AlertDialogListener() {
				@Override
				public void onClick(boolean value) {
				}
			});

			dialog.show();
		} else {
		AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
		dialog.setMessage(mActivity.getString(msgID));
		dialog.setCancelable(true);
		dialog.setButton(mActivity
				.getString(R.string.dlg_ok_btn),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		dialog.show();
		}
	}
	
	/**
	 * Builds the statistics for the specified dates in the background
	 * and opens the print dialog for them
	 */
	private void printStatisticsTask() {
		
		// The progress bar covers generation. onPostExecute writes the text to Statistics.html and
		// starts PrintDialogActivity with that file URI. If attachFile returns null because the
		// text is short or storage is not writable, the intent is started with a null data URI.
		AsyncTask<Void, Void, String> statisticsTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				mActivity.showGlobalProgressBar();				
			}

			// An IOException is printed and null returned, which attachFile then treats as nothing
			// to write.
			protected String doInBackground(Void... keys) {
				String plainStat =  null;
				try {
					plainStat =  sendEmailPart1();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return plainStat;
			}

			protected void onPostExecute(String result) {
				mActivity.hideGlobalProgressBar();
				Uri uri = attachFile(result, "Statistics.html");
				Intent printIntent = new Intent(mActivity, PrintDialogActivity.class);
				 
                printIntent.setDataAndType(uri, "text/html");
                printIntent.putExtra("title", "Statistics.html");
 
                //Start the print activity
                mActivity.startActivity(printIntent);	
			}
		};
		statisticsTask.execute((Void[]) null);
	}

	
	/**
	 * Builds the statistics for the specified dates in the background
	 * and sends them by e-mail
	 */
	private void sendEmailTask() {
		// After generation, onPostExecute builds and sends the share intent on the UI thread with
		// the text result and the CSV array, then clears csvStat for the next run.
		AsyncTask<Void, Void, String> statisticsTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				mActivity.showGlobalProgressBar();				
			}

			protected String doInBackground(Void... keys) {
				String plainStat =  null;
				try {
					plainStat =  sendEmailPart1();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return plainStat;
			}

			protected void onPostExecute(String result) {
				mActivity.hideGlobalProgressBar();
				sendEmailPart2(result, csvStat);
				csvStat = null;
			}
		};
		statisticsTask.execute((Void[]) null);
	}

	// String in pieces  
	String[] splitData(String input, int maxLength){
		int elements = (input.length() + maxLength - 1) / maxLength;
		String[] ret = new String[elements];
		int start;
		for(int i =0; i< elements; i++){
			start = i * maxLength;
			ret[i] = input.substring( start, Math.min(input.length(), start + maxLength));
		}
		
		return ret;  
	}
	
	/**
	 * Runs on the background thread. fromDate becomes 00:00:00 of its day. The range ends at 00:00:00
	 * of the day after toDate, so it covers the whole last day. Only fromDate is overwritten.
	 */
	private String sendEmailPart1() throws IOException {
		// Date.getYear counts from 1900 and getMonth is zero-based, which is the form the
		// GregorianCalendar constructor takes.
		int year = fromDate.getYear() + 1900;
		int month = fromDate.getMonth();
		int day = fromDate.getDate();
		
		GregorianCalendar gcal = new GregorianCalendar(year, month, day);//set the start of  fromDate
		gcal.set(GregorianCalendar.HOUR_OF_DAY, 0);
		gcal.set(GregorianCalendar.MINUTE, 0);
		gcal.set(GregorianCalendar.SECOND, 0);
		fromDate = gcal.getTime();
		
		// add rolls month and year as needed, so a toDate on the last day of a month ends at the
		// first of the next month. Both dates on the same day give a range of exactly one day.
		gcal.set(GregorianCalendar.YEAR, toDate.getYear() + 1900);//set the end of toDate (start of the next day)
		gcal.set(GregorianCalendar.MONTH, toDate.getMonth());
		gcal.set(GregorianCalendar.DATE, toDate.getDate());
		gcal.add(GregorianCalendar.DATE, 1);
		Date endDate = gcal.getTime();

		StatisticsHelper helper = new StatisticsHelper(getActivity());
		Settings settings = Settings.getInstance(getActivity());
		boolean bPlanned = (Boolean) settings.getObject("statistics_planned", true);
		boolean bActual = (Boolean) settings.getObject("statistics_actual", true);
		boolean bTextual = (Boolean) settings.getObject("statistics_notes", true);
		boolean bPDF = (Boolean) settings.getObject("statistics_pdf", true);
		boolean bCSV = (Boolean) settings.getObject("statistics_csv", false);
		
		String plainStat;
		
		// A fresh array on every run, so a null entry means that CSV was not generated this time.
		csvStat = new String[2];
		pdfStat = null;
		if(bPDF){
			pdfStat = helper.pdfStatistic(fromDate, endDate);
		}
		if(bCSV){
			if(bPlanned){
				csvStat[0] = helper.csvStatistic(fromDate, endDate, true);
			}
			if(bActual){
				csvStat[1] = helper.csvStatistic(fromDate, endDate, false);
			}
		}
		plainStat = "";
		if(bTextual){
			if(bPlanned){
				plainStat = helper.plainStatistic(fromDate, endDate, true);
			}
			if(bActual){
				plainStat += helper.plainStatistic(fromDate, endDate, false);
			}
		}
		
		return plainStat;
	}
	/**
	 * Writes each usable result into the .Planner folder on external storage and collects the file
	 * URIs. Text must exceed 3 characters and each CSV 10 characters to be attached. No files
	 * shows the check message; one file is sent with ACTION_SEND and a single EXTRA_STREAM.
	 * Example: text plus PDF gives 2 URIs and switches to ACTION_SEND_MULTIPLE with a URI list.
	 */
	private void sendEmailPart2(String plainStat, String[] csvStat2) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, mActivity.getString(R.string.settings_statistics_email_subject));
		
		//attach files
		Uri plain = attachFile(plainStat, "Statistics.html");
		Uri csvPlan = null;
		Uri csvAct = null;
		if(csvStat2[0] != null && csvStat2[0].length() > 10){
			csvPlan = attachFile(csvStat2[0], "Statistics_planned.csv");
		}
		if(csvStat2[1] != null && csvStat2[1].length() > 10){
			csvAct = attachFile(csvStat2[1], "Statistics_actual.csv");
		}
		
		Uri pdf = null;
		if(pdfStat!=null){
			// The PDF is skipped when external storage is not writable, the same check attachFile
			// uses.
			File root = Environment.getExternalStorageDirectory();
			if (root.canWrite()){
				File dir = new File(root.getAbsolutePath() + "/.Planner");
				dir.mkdirs();
				pdfStat.draw(root.getAbsolutePath() + "/.Planner" + "/Statistics.pdf");
				File file = new File(dir,"Statistics.pdf");
				pdf = Uri.fromFile(file);
			}
		}

		ArrayList<Uri> uries = new ArrayList<Uri>();
		if(plain != null){
			uries.add(plain);
		}
		if(csvPlan != null){
			uries.add(csvPlan);
		}
		if(csvAct != null){
			uries.add(csvAct);
		}
		if(pdf!=null){
			uries.add(pdf);
		}
		
		
		if(uries.size() == 0){
			showExportProblemDialog(R.string.dlg_check_msg);
		} else {
			if(uries.size() > 1){
				sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
				sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uries);
			} else {
				sendIntent.putExtra(Intent.EXTRA_STREAM, uries.get(0));
			}
			// The chooser lets the user pick which app receives the intent.
			mActivity.startActivity(Intent.createChooser(sendIntent, "Send mail..."));
		}
	}
	/**
	 * Returns null for null content, content of 3 characters or fewer, or storage that is not
	 * writable. Otherwise it overwrites .Planner/fileName with the content's bytes in the default
	 * charset and returns the file URI. Fixed names mean each export replaces the previous files.
	 */
	private Uri attachFile(String content, String fileName){
		if(content != null && content.length()  > 3){
			File root = Environment.getExternalStorageDirectory();
			if (root.canWrite()){
				File dir = new File(root.getAbsolutePath() + "/.Planner");
				dir.mkdirs();
				File file = new File(dir, fileName);
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(file);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				try {
					out.write(content.getBytes());
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return Uri.fromFile(file);
			}
		}
		return null;
	}

	
	private ColorDialog colorDialog;// kept so that updateLayout can rescale the picker


	/*
	 * Switches the categories list into editing mode
	 */

	public void startCategoriesEditing() {
		bEditing = true;
		adapter.notifyDataSetChanged();
		ListViewInScrollViewUtility.setListViewHeightBasedOnChildren(dslvCategories);
	}

	/*
	 * Leaves editing mode and stores the new order of categories
	 */
	public void endCategoriesEditing() {
		bEditing = false;
		db.beginTransaction();
		try {
			for (int i = 0; i < categories.size(); i++) {
				Category c = adapter.getItem(i);
				db.executeDDL("update "
						+ "available_tasks_table"
						+ " set sortKey=" + i
						+ " where id=" + c.id + ";");
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		
		// reload categories
		setupState(STATE_GENERAL_MAIN);
		setupState(STATE_GENERAL_CATEGORIES);
		adapter.notifyDataSetChanged();
		ListViewInScrollViewUtility.setListViewHeightBasedOnChildren(dslvCategories);
	}

	/*
	 * Change layout of color dialog
	 */

	@SuppressWarnings("deprecation")
	public void updateLayout() {
		if(colorDialog!=null){
			DisplayMetrics metrics = new DisplayMetrics();
		    WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);
			Display display = wm.getDefaultDisplay(); 
			int screen_height = display.getHeight();
			int picker_size = (screen_height * 18 / 100);
		    colorDialog.scaleColorPickerView(picker_size);
		}
	}
	
	

	/**
	 * Wraps the categories list directly, so remove and insert through it change the list that the
	 * sort loops read. getView inflates its own row layout, so the ArrayAdapter's default view
	 * creation is not used.
	 */
	private class CategoriesAdapter extends ArrayAdapter<Category> {
		public CategoriesAdapter() {
			super(mActivity, R.id.etCategoryName, categories);
		}

		@Override
		public int getCount() {
			return categories.size();
		}

		@Override
		public Category getItem(int position) {
			return categories.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; rows are found by position and by the category id stored in
			// view tags.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			boolean isProVersion = false;
			if (Settings.getInstance(mActivity).containsKey("UPGRADED_TO_PRO")
					&& (Boolean) Settings.getInstance(mActivity).getObject("UPGRADED_TO_PRO")) {
				isProVersion = true;
			}
			
			final Category category = getItem(position);
			View v = inflater.inflate(MainActivity.getLayoutID(R.layout.settings_cat_list_item, R.layout.tablet_settings_cat_list_item), parent, false);
			
			if(MainActivity.is_large_screen){
				View rlRelative = v.findViewById(R.id.rlCategoriesRelative);
				rlRelative.setBackgroundResource(mActivity.getThemeAttribute(R.attr.bg_content_middle));
				v.findViewById(R.id.ivCategoryDivider).setVisibility(View.VISIBLE);
				
			} else {
				// On phones, the last row gets the bottom bar background and every other row the
				// middle bar.
				if(position == categories.size() - 1){
					LinearLayout ll = (LinearLayout)v.findViewById(R.id.llCategoriesListItem);
					ll.setBackgroundResource(R.drawable.bar_cat_bottom);
				} else {
					LinearLayout ll = (LinearLayout)v.findViewById(R.id.llCategoriesListItem);
					ll.setBackgroundResource(R.drawable.bar_cat_middle);
				}
			}
			Button btnCategoryColor = (Button)v.findViewById(R.id.btnCategoryColor);
			int color = Color.rgb(category.red, category.green, category.blue);
			float hsv[] = new float[3];
			Color.colorToHSV(color, hsv);
			// Scaling the HSV value gives the darker end of the gradient. Pure red (255, 0, 0) has
			// value 1.0, which becomes 0.8, about (204, 0, 0).
			hsv[2] *= 0.8f; // value component
			int darkColor = Color.HSVToColor(hsv);
			// BOTTOM_TOP with the darker color first puts the darker shade at the bottom of the
			// button.
			btnCategoryColor.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{darkColor, color}));
			
			EditTextKeyboardForCategories etCategoryName = (EditTextKeyboardForCategories)v.findViewById(R.id.etCategoryName);
			etCategoryName.setText(category.name);
			etCategoryName.setTag(Integer.valueOf(category.id));
			// Users without pro can neither focus nor edit the name field.
			etCategoryName.setClickable(isProVersion);
			etCategoryName.setFocusable(isProVersion);
			
			logCategories.add(category);
			
			// The name click listener is attached only outside editing, so during editing a tap on
			// the name opens nothing.
			if(!bEditing){ 
				final boolean isPro = isProVersion;
				etCategoryName.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) {
			        	if (!isPro) {
							saveState();
							setInappFromSettings(savedState, true);
							SettingsMainView.showPurchaseProVersionDialog(mActivity, savedState);
			    		} else {
			    		
							Integer tag = (Integer) v.getTag();
							Category clickedCategory = getCategoryById(tag);
							colValue = Color.rgb(clickedCategory.red, clickedCategory.green, clickedCategory.blue);
							titleValue = clickedCategory.name;
							if(MainActivity.is_large_screen){
		    					showTabletColorDialog(tag, false);
		    				} else {
		        				showColorDialog(tag, false);
		    				}
			    		}
			        }
			    });
			}
			ImageView ivDrag = (ImageView) v.findViewById(R.id.ivCategoryDrag);
			ImageButton btnDelete = (ImageButton)v.findViewById(R.id.btnDeleteCategory);
			if(!bEditing){ 
				btnDelete.setVisibility(View.GONE);
				ivDrag.setVisibility(View.GONE);
			} else if(bEditing){
				btnDelete.setVisibility(View.VISIBLE);
				ivDrag.setVisibility(View.VISIBLE);
			}
			btnDelete.setTag(Integer.valueOf(category.id));
			btnDelete.setOnClickListener(mDeleteCategoryClickListener);
			v.findViewById(R.id.btnCategoryColor).setTag(Integer.valueOf(category.id));
			final boolean isPro = isProVersion;
	    	v.findViewById(R.id.btnCategoryColor).setOnClickListener(new View.OnClickListener() {
		        public void onClick(final View v) {
		        	if (!isPro) {
						saveState();
						setInappFromSettings(savedState, true);
						SettingsMainView.showPurchaseProVersionDialog(mActivity, savedState);
		    		} else {
		    			Integer tag = (Integer) v.getTag();
		    			Category clickedCategory = getCategoryById(tag);
		    			colValue = Color.rgb(clickedCategory.red, clickedCategory.green, clickedCategory.blue);
		    			titleValue = clickedCategory.name;
						// During editing, a color tap updates colValue and titleValue but opens no
						// dialog.
						if (MainActivity.is_large_screen && !bEditing) {
							showTabletColorDialog(tag, false);
						} else if(!bEditing) { 
							showColorDialog(tag, false);
						} 
		    		}
		        }
		    });
			return v;
		}


	}

	/**
	 * Deletes the category row and every tasks_table2 row with that categoryId. It then removes
	 * the category from the adapter, which also removes it from the shared list, and refreshes the
	 * list height.
	 */
	private void deleteCategory(int tag) {
		db.executeDDL("delete from "
				+ "available_tasks_table" + " where id = "
				+ tag);
		db.executeDDL("delete from "+ "tasks_table2" +
				" where " + "categoryId" + " =" + tag + ";");
		Category clickedCategory = getCategoryById(tag);
		adapter.remove(clickedCategory);
		adapter.notifyDataSetChanged();
		ListViewInScrollViewUtility.setListViewHeightBasedOnChildren(dslvCategories);
	}

	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
	    @Override
	    public void drop(int from, int to) {
	    	// Moves the dragged item within the shared list. The new order reaches the database
	    	// only when editing ends through the edit button or endCategoriesEditing.
	    	Category item = adapter.getItem(from);
	    	adapter.remove(item);
			adapter.insert(item, to);
	    }
	};

	private DragSortListView.RemoveListener onRemove = 
	    new DragSortListView.RemoveListener() {
	        @Override
	        public void remove(int which) {
	            // Removes the row from the list only; the database row stays until deleteCategory
	            // runs.
	            adapter.remove(adapter.getItem(which));
	        }
	    };

	public int getCurrentState() {
		return mState;
	}

	private void disposePreviousState(int newState) {
		// While mState is -1 there is no panel to hide.
		if(mState >= 0){
			llMain[mState].setVisibility(View.GONE);
		}
	}
	
	
	/** Called when user hits Pick time */
	private View.OnClickListener mBtnGeneralTaskDurationListener = new View.OnClickListener() {
		// Seeds the activity's time pickers with the stored hour and minute, or with 0 and 30 when
		// nothing is stored, then shows activity dialog 3. It uses calendar, which the main panel
		// creates.
		public void onClick(View v) {
			Settings settings = Settings.getInstance(mActivity);

			if(settings.containsKey("average_task_duration")){
				averageTaskDuration = (Long) settings.getObject("average_task_duration");
				calendar.setTimeInMillis(averageTaskDuration);
				mActivity.setTimeForPickers(calendar.get(GregorianCalendar.HOUR_OF_DAY), calendar.get(GregorianCalendar.MINUTE)); 
			} else {
				mActivity.setTimeForPickers(0, 30);
			}
			mActivity.showDialog(3);
		}
	};

	/** Called when user hits week start button */
	private View.OnClickListener mBtnGeneralWeekStartListener = new View.OnClickListener() {
		public void onClick(View v) {
			// set exclusive selected day
			int selection = weekStartDay == Calendar.SUNDAY ? 0 : 1;
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle(R.string.settings_week_start);
			builder.setSingleChoiceItems(weekStartDays, selection, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					weekStartDay = item == 0 ? Calendar.SUNDAY : Calendar.MONDAY;
					Settings settings = Settings.getInstance(mActivity);
					settings.dict.put("week_start_day", weekStartDay);
					settings.save();
					tvGeneralWeekStart.setText(weekStartDays[item]);
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	};

	// Plays the selected notification sound
	class CustomListener implements View.OnClickListener {
	    private final Dialog dialog;
	    public CustomListener(Dialog dialog) {
	        this.dialog = dialog;
	    }
	    
		/**
		 * Stops the current preview, then plays the stored sound. Index 0 plays nothing. Index 1
		 * uses the default notification URI, falling back to the alarm and then the ringtone URI.
		 * Indexes 2 to 7 play the matching raw resource from notificationSounds.
		 */
		public void onClick(View v) {
			Settings settings = Settings.getInstance(mActivity);
			mediaPlayer.stop();
			int curSound = (Integer) settings.getObject("notification_sound");
			if (curSound != 0) {
				if (curSound == 1) {
					Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					if (alert == null) {
						// alert is null, using backup
						alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
						if (alert == null) {
							// alert backup is null, using 2nd backup
							alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
						}
					}
					// After stop, the player is released and replaced, since setDataSource needs a
					// player in its idle state.
					mediaPlayer.release();
					mediaPlayer = new MediaPlayer();
					try {
						mediaPlayer.setDataSource(mActivity, alert);
						mediaPlayer.prepare();
					} catch (Exception e) {
						e.printStackTrace();
					}
					mediaPlayer.start();
				} else {
					mediaPlayer.release();
					// MediaPlayer.create returns a player that is already prepared, so start can
					// follow directly.
					mediaPlayer = MediaPlayer.create(mActivity, notificationSounds[curSound]);
					mediaPlayer.start();
				}
			}
		}
	}
	
	/**
	 * When the alerts toggle is on, the advance button, sound button and both task toggles are
	 * enabled with black text. When it is off, they are disabled with light grey text. It relies
	 * on views bound only in the large-screen branch of the notifications panel.
	 */
	private void updateButtonsState() {
		if (tbSettingsNotificationsAlarms.isChecked() == true) {
			btnSettingsNotificationsAdvance.setTextColor(0xFF000000);
			btnNotificationsSound.setTextColor(0xFF000000);
			tvSettingsNotificationsTaskStart.setTextColor(0xFF000000);
			tvSettingsNotificationsTaskFinish.setTextColor(0xFF000000);
		} else {
			btnSettingsNotificationsAdvance.setTextColor(0xFFC0C0C0); // disabled
			btnNotificationsSound.setTextColor(0xFFC0C0C0); // disabled
			tvSettingsNotificationsTaskStart.setTextColor(0xFFC0C0C0); // disabled
			tvSettingsNotificationsTaskFinish.setTextColor(0xFFC0C0C0); // disabled
		}
		btnSettingsNotificationsAdvance.setEnabled(tbSettingsNotificationsAlarms.isChecked());
		btnNotificationsSound.setEnabled(tbSettingsNotificationsAlarms.isChecked());
		tbNotificationsTaskFinish.setEnabled(tbSettingsNotificationsAlarms.isChecked());
		tbNotificationsTaskStart.setEnabled(tbSettingsNotificationsAlarms.isChecked());
	}
}
