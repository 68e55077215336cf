/*
 * Lets the user choose how a calendar event repeats: no repeat, daily, weekly on chosen weekdays,
 * monthly by day of month or by weekday of the month, yearly, or on dates picked in a multi-select
 * calendar. The constructor runs readBundle to load the event and the reference date from the
 * shared bundle, maps the stored repeat code to a screen state, builds the widgets in setupScreen,
 * and checks the matching radio button. The radio group, the weekday checkboxes and the picker
 * dialogs change repeatValue, state, weeklyRepeatMask and intervalIdx, then refresh the visible
 * blocks and the summary text. saveRepeat leads to setNewRepeatMode, which writes the repeat code
 * and mask into the event and calls save for the interval, the active range and the dates.
 * handleBackBtn then leaves the screen, and it puts the old repeat values back unless save has
 * run.
 */
package com.jalreza.android.schedule.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalreza.android.schedule.MainActivity;
import com.jalreza.android.schedule.data.CalendarEvent;
import com.jalreza.android.schedule.data.Settings;
import com.jalreza.android.schedule.helpers.CustomFontCheckBox;
import com.jalreza.android.schedule.views.calendar.CalendarWidget;
import com.jalreza.android.schedule.views.calendar.Cell;
import com.jalreza.android.schedule.views.calendar.MonthConstants;
import com.jalreza.android.schedulelib.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Also receives cell touch and focus callbacks from the multi-select calendar widget through
 * onTouch and onFocus.
 */
public class TaskRepeatTypeView extends MiddleViewTemplate implements CalendarWidget.OnCellTouchListener {

	/**
	 * Screen states choose which configuration blocks are visible; they are separate from the
	 * numeric repeat codes stored in the event.
	 */
	private static final int STATE_REPEAT_NONE = 0;
	private static final int STATE_REPEAT_DAILY = 1;
	private static final int STATE_REPEAT_WEEKLY = 2;
	private static final int STATE_REPEAT_MONTHLY = 3;
	private static final int STATE_REPEAT_YEARLY = 4;
	private static final int STATE_REPEAT_CALENDAR = 5;

	/**
	 * Positions in monthlyTypes: position 0 gives repeat code 30 and position 1 gives code 31.
	 */
	private static final int DAY_OF_MONTH = 0;
	private static final int DAY_OF_WEEK = 1;
	// UI elements
	private View middleView;
	private LayoutInflater inflater;
	private LinearLayout llConfigure;
	private LinearLayout llRepeatMonthlyType;
	private LinearLayout calendarLayout;
	private Button btnFrom, btnTo, btnRepeatInterval, btnRepeatMonthlyType;
	private RadioButton rbRepeatOnce, rbRepeatDaily, rbRepeatWeekly, rbRepeatMonthly, rbRepeatYearly, rbRepeatSpecificDates;
	private RadioGroup rgRepeatTypes;
	private LinearLayout blockDays;
	private TextView tvFrom, tvTo, tvRepeatSummary, tvRepeatInterval, tvRepeatMonthlyType;
	private CalendarWidget calendarWidget;
	private CustomFontCheckBox cbSunday, cbMonday, cbTuesday, cbWednesday, cbThursday, cbFriday, cbSaturday;
	/**
	 * Repeat code written to the event on save: 0 none, 1 daily, 8 weekly on chosen days, 30
	 * monthly by date, 31 monthly by weekday, 32 chosen dates, 365 yearly; 7 can arrive from a
	 * stored event.
	 */
	private int repeatValue = 0;
	private String[] months;
	private String[] days;
	private String[] shortDays;
	/**
	 * Reference date at midnight, built from the bundle's year, month and day, or taken from the
	 * event's start date; it feeds the monthly summary and the default active_from.
	 */
	private GregorianCalendar gregorianCalendar;
	/**
	 * Raw bundle date; save aligns the start, end and remind dates to these fields, not to
	 * gregorianCalendar.
	 */
	private int year, month, day;
	/**
	 * Scratch calendar used only to format the stored From and To dates into labels.
	 */
	private Calendar calendar;
	/**
	 * A null date means that end of the active range was not chosen; a null toDate is saved as
	 * active_to -1.
	 */
	private Date fromDate = null;
	private Date toDate = null;
	private CalendarEvent eventToEdit;
	/**
	 * Values put back by handleBackBtn when the user leaves without saving; a new event starts
	 * with -1 and 0.
	 */
	private int oldRepeatType, oldRepeatMask;
	/**
	 * Slot 0 is Sunday through slot 6 Saturday, matching Calendar.DAY_OF_WEEK - 1 and bit i of the
	 * packed mask.
	 */
	private boolean[] weeklyRepeatMask;
	private int state = STATE_REPEAT_NONE;
	/**
	 * Holds the labels "1" to "30"; intervalIdx is a position in this array, so the stored
	 * interval is intervalIdx + 1.
	 */
	private CharSequence intervals[] = new CharSequence[30];					// Repeat interval (2,5,...)
	private Integer intervalIdx = 0;
	private CharSequence monthlyTypes[] = new CharSequence[2];					// Repeat day of month or day of week
	private Integer monthlyTypeIdx = 0;
	/**
	 * Unit suffix shown after the interval number; it is reset to a single space on every radio
	 * change, so the first label reads "1 ".
	 */
	private String everyText = " ";

	/**
	 * Offers to clear the end date only when the To label has text; returning true consumes the
	 * long press.
	 */
	private View.OnLongClickListener clearTimeLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if (!((tvTo.getText()).equals(""))) {
				showClearTimeDialog();
			}
			return true;
		}
	};

	/**
	 * Maps each checkbox to its mask slot by weekday id rather than by position in the row, so the
	 * same listener serves both the Sunday-first and the Monday-first rows. setCheckedItems fires
	 * it too.
	 */
	CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int id = buttonView.getId();

			if (id == R.id.cbDaysOfWeekSunday) {
				weeklyRepeatMask[0] = isChecked;
			} else if (id == R.id.cbDaysOfWeekMonday) {
				weeklyRepeatMask[1] = isChecked;
			} else if (id == R.id.cbDaysOfWeekTuesday) {
				weeklyRepeatMask[2] = isChecked;
			} else if (id == R.id.cbDaysOfWeekWednesday) {
				weeklyRepeatMask[3] = isChecked;
			} else if (id == R.id.cbDaysOfWeekThursday) {
				weeklyRepeatMask[4] = isChecked;
			} else if (id == R.id.cbDaysOfWeekFriday) {
				weeklyRepeatMask[5] = isChecked;
			} else if (id == R.id.cbDaysOfWeekSaturday) {
				weeklyRepeatMask[6] = isChecked;
			}
			updateBlockVisibility();
			updateRepeatSummary();
		}
	};

	// ----------------------------------------------------------------------------

	public TaskRepeatTypeView(MainActivity mActivity, HashMap<String, Object> bundle) {
		super(mActivity, 1, -1);

		Resources res = mActivity.getResources();
		months = res.getStringArray(R.array.month_names_short);
		// days Defined depending on start week day in setupScreen
		shortDays = res.getStringArray(R.array.shortDays);

		// Fills the interval labels from 1, so index 4 holds "5".
		for (int i = 0; i < intervals.length; i++) {
			intervals[i] = Integer.toString(i + 1);
		}
		monthlyTypes[0] = mActivity.getString(R.string.repeat_day_of_month);
		monthlyTypes[1] = mActivity.getString(R.string.repeat_day_of_week);

		inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Clears the middle container before inflating; setupScreen later looks up every widget
		// inside this container.
		mActivity.getLayoutMiddle().removeAllViews();
		mActivity.getLayoutMiddle().addView(
			 	inflater.inflate(
			 		MainActivity.getLayoutID(R.layout.content_tasks_repeat, R.layout.tablet_content_tasks_repeat), null), 0,
			 		new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		TimeZone timeZone = TimeZone.getDefault();
		calendar = Calendar.getInstance(timeZone);

		// Must run before the code mapping below, because it sets oldRepeatType, eventToEdit and
		// gregorianCalendar.
		readBundle(bundle);

		// Repeat values: 1 daily, 7 weekly, 8 weekly on selected days, 30/31 monthly, 32 specific dates, 365 yearly
		repeatValue = oldRepeatType;
		// All days start unchecked. Only code 8 carries a stored mask; code 7 checks the reference
		// date's weekday, and every other code keeps this empty array.
		weeklyRepeatMask = new boolean[7];
		// The -1 of a new event and code 0 match no branch, so state stays STATE_REPEAT_NONE.
		if (repeatValue == 1)         			state = STATE_REPEAT_DAILY;
		else if (repeatValue == 7) {
			// For code 7 the reference date's weekday is checked; a Wednesday gives DAY_OF_WEEK 4,
			// so slot 3 is set.
			weeklyRepeatMask[gregorianCalendar.get(Calendar.DAY_OF_WEEK) - 1] = true;
			state = STATE_REPEAT_WEEKLY;
		}
		else if (repeatValue == 30)   		state = STATE_REPEAT_MONTHLY;
		else if (repeatValue == 31) 		state = STATE_REPEAT_MONTHLY;
		else if (repeatValue == 365)			state = STATE_REPEAT_YEARLY;
		else if (repeatValue == 8) {
			// For code 8 the stored bits become the checkbox states; a mask of 34 (bits 1 and 5)
			// checks Monday and Friday.
			weeklyRepeatMask = unpackMask(this.eventToEdit.getRepeatMask(), 7);
			state = STATE_REPEAT_WEEKLY;
		} else if (repeatValue == 32)			state = STATE_REPEAT_CALENDAR;

		setMode(this.mode);
		setupScreen(bundle);

		// Large screens get a top bar whose checkmark calls saveRepeat.
		if (MainActivity.is_large_screen) {
			layoutTopPanel();
			setupTopPanel();
		}
		// Checking a radio button fires the group listener, which overwrites repeatValue: code 7
		// becomes 8 and codes 30 and 31 are recomputed from monthlyTypeIdx. Codes such as -1 check
		// no button.
		setItemChecked(repeatValue);
	}



	/**
	 * Entry point for saving; the screen is left through handleBackBtn once the event has been
	 * updated.
	 */
	public void saveRepeat() {
		updateEvent();
	}

	// ----------------------------------------------------------------------------

	// Initialization routine
	private void setupScreen(HashMap<String, Object> bundle) {
		// Every lookup below searches the container that the constructor inflated the layout into.
		middleView = mActivity.getLayoutMiddle();
		llConfigure = (LinearLayout) middleView.findViewById(R.id.llRepeatConfigure);
		btnFrom = (Button) middleView.findViewById(R.id.btnSettingsStatisticsFrom);
		btnFrom.setOnClickListener(mBtnStatisticsFromListener);
		btnTo = (Button) middleView.findViewById(R.id.btnSettingsStatisticsTo);
		btnTo.setOnClickListener(mBtnStatisticsToListener);
		btnTo.setOnLongClickListener(clearTimeLongClickListener);
		tvFrom = (TextView) middleView.findViewById(R.id.tvSettingsStatisticsFrom);
		tvTo = (TextView) middleView.findViewById(R.id.tvSettingsStatisticsTo);

		// this is fired when "From" value passed for edit
		if (eventToEdit.getActive_from() > 0) {
			fromDate = new Date(eventToEdit.getActive_from());
			calendar.setTime(fromDate);
			tvFrom.setText(months[calendar.get(Calendar.MONTH)] + " " + calendar.get(Calendar.DATE) + ", " + calendar.get(Calendar.YEAR) + " ");
		} else {
			tvFrom.setText(months[gregorianCalendar.get(Calendar.MONTH)] + " " + gregorianCalendar.get(Calendar.DATE) + ", " + gregorianCalendar.get(Calendar.YEAR) + " ");
		}
		// this is fired when "To" value passed for edit
		if (eventToEdit.getActive_to() > 0) {
			toDate = new Date(eventToEdit.getActive_to());
			calendar.setTime(toDate);
			tvTo.setText(months[calendar.get(Calendar.MONTH)] + " " + calendar.get(Calendar.DATE) + ", " + calendar.get(Calendar.YEAR) + " ");
		}

		btnRepeatInterval = (Button) middleView.findViewById(R.id.btnRepeatInterval);
		btnRepeatInterval.setOnClickListener(mBtnRepeatIntervalListener);
		tvRepeatInterval = (TextView) middleView.findViewById(R.id.tvRepeatInterval);
		// Set initial interval
		if (eventToEdit.getInterval() > 0) {
			Integer interval = eventToEdit.getInterval();
			tvRepeatInterval.setText(interval.toString() + everyText);
			intervalIdx = eventToEdit.getInterval() - 1;
		} else tvRepeatInterval.setText("1" + everyText);

		llRepeatMonthlyType = (LinearLayout) middleView.findViewById(R.id.llRepeatMonthlyType);
		btnRepeatMonthlyType = (Button) middleView.findViewById(R.id.btnRepeatMonthlyType);
		btnRepeatMonthlyType.setOnClickListener(mBtnMonthlyTypeListener);
		tvRepeatMonthlyType = (TextView) middleView.findViewById(R.id.tvRepeatMonthlyType);
		// Code 31 selects the weekday entry before its label is set; every other code keeps the
		// day-of-month entry.
		if (repeatValue == 31) {
			monthlyTypeIdx = 1;
		}
		tvRepeatMonthlyType.setText(monthlyTypes[monthlyTypeIdx]);

		tvRepeatSummary = (TextView) middleView.findViewById(R.id.tvRepeatSummary);

		rbRepeatOnce = (RadioButton) middleView.findViewById(R.id.rbRepeatOnce);
		rbRepeatDaily = (RadioButton) middleView.findViewById(R.id.rbRepeatDaily);
		rbRepeatWeekly = (RadioButton) middleView.findViewById(R.id.rbRepeatWeekly);
		rbRepeatMonthly = (RadioButton) middleView.findViewById(R.id.rbRepeatMonthly);
		rbRepeatSpecificDates = (RadioButton) middleView.findViewById(R.id.rbRepeatSpecificDates);
		rbRepeatYearly = (RadioButton) middleView.findViewById(R.id.rbRepeatYearly);

		rgRepeatTypes = (RadioGroup) middleView.findViewById(R.id.rgRepeatTypeDlg);
		// Sets the repeat code, the state and the unit suffix; Weekly always produces code 8, so a
		// stored code 7 is saved as 8 with a mask.
		rgRepeatTypes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				everyText = " ";
				if (checkedId == R.id.rbRepeatOnce) {
					repeatValue = 0;
					state = STATE_REPEAT_NONE;
				} else if (checkedId == R.id.rbRepeatDaily) {
					repeatValue = 1;
					state = STATE_REPEAT_DAILY;
					everyText +=  mActivity.getString(R.string.repeat_days);
				} else if (checkedId == R.id.rbRepeatWeekly) {
					repeatValue = 8;
					state = STATE_REPEAT_WEEKLY;
					everyText += mActivity.getString(R.string.repeat_weeks);
				} else if (checkedId == R.id.rbRepeatMonthly) {
					// The monthly code follows the type currently chosen in the monthly dialog.
					repeatValue =
							monthlyTypeIdx == DAY_OF_MONTH ? 30 : 31;
					state = STATE_REPEAT_MONTHLY;
					everyText += mActivity.getString(R.string.repeat_months);
				} else if (checkedId == R.id.rbRepeatSpecificDates) {
					repeatValue = 32;
					state = STATE_REPEAT_CALENDAR;
				} else if (checkedId == R.id.rbRepeatYearly) {
					repeatValue = 365;
					state = STATE_REPEAT_YEARLY;
					everyText += mActivity.getString(R.string.repeat_years);
				}
				updateBlockVisibility();
				updateRepeatSummary();
			}
		});

		// The configured first weekday selects both the day-name order and which of the two
		// checkbox rows this screen controls.
		int startDay = Calendar.SUNDAY;
		Settings settings = Settings.getInstance(mActivity);
		if (settings.containsKey("week_start_day")) startDay = (Integer)(settings.dict.get("week_start_day"));
		Resources res = mActivity.getResources();
		// days is Sunday-first or Monday-first; updateRepeatSummary translates mask slots to match
		// it.
		days = startDay == Calendar.SUNDAY ? res.getStringArray(R.array.long_day_names) : res.getStringArray(R.array.long_day_names_mon);
		blockDays = (LinearLayout) (startDay == Calendar.SUNDAY ? middleView.findViewById(R.id.blockDays) : middleView.findViewById(R.id.blockDaysMonday));
		cbSunday = (CustomFontCheckBox) blockDays.findViewById(R.id.cbDaysOfWeekSunday);
		cbMonday = (CustomFontCheckBox) blockDays.findViewById(R.id.cbDaysOfWeekMonday);
		cbTuesday = (CustomFontCheckBox) blockDays.findViewById(R.id.cbDaysOfWeekTuesday);
		cbWednesday = (CustomFontCheckBox) blockDays.findViewById(R.id.cbDaysOfWeekWednesday);
		cbThursday = (CustomFontCheckBox) blockDays.findViewById(R.id.cbDaysOfWeekThursday);
		cbFriday = (CustomFontCheckBox) blockDays.findViewById(R.id.cbDaysOfWeekFriday);
		cbSaturday = (CustomFontCheckBox) blockDays.findViewById(R.id.cbDaysOfWeekSaturday);
		cbSunday.setOnCheckedChangeListener(checkedListener);
		cbMonday.setOnCheckedChangeListener(checkedListener);
		cbTuesday.setOnCheckedChangeListener(checkedListener);
		cbWednesday.setOnCheckedChangeListener(checkedListener);
		cbThursday.setOnCheckedChangeListener(checkedListener);
		cbFriday.setOnCheckedChangeListener(checkedListener);
		cbSaturday.setOnCheckedChangeListener(checkedListener);

		calendarLayout = (LinearLayout) middleView.findViewById(R.id.llTasksRepeatCalendar);

		// Setting the checkboxes fires checkedListener, which writes the same values back into the
		// mask; the visibility and summary calls then see the final state.
		setCheckedItems(weeklyRepeatMask);
		updateBlockVisibility();
		updateRepeatSummary();
		// Builds the calendar, then puts back any dates chosen earlier that the bundle carries.
		setupCalendarData(bundle);
		selection = readSelection(bundle);
		updateCellsSelection(selection);
	}

	/**
	 * Yes drops the end date in this view and in the activity, blanks the label and refreshes the
	 * summary; No only closes the dialog.
	 */
	private void showClearTimeDialog() {

		final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		final AlertDialog alert = builder.create();
		alert.setMessage(mActivity.getString(R.string.dlg_clear_time_msg));
		alert.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.dlg_yes_btn) , new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				toDate = null;
				mActivity.clearDate();
				tvTo.setText("");
				updateRepeatSummary();
				alert.dismiss();
			}
		});
		alert.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.dlg_no_btn), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alert.dismiss();
			}
		});
		alert.show();

	}


	/**
	 * Expects at least seven entries in Sunday-first order, the same order as weeklyRepeatMask.
	 */
	public void setCheckedItems(boolean[] items) {
		cbSunday.setChecked(items[0]);
		cbMonday.setChecked(items[1]);
		cbTuesday.setChecked(items[2]);
		cbWednesday.setChecked(items[3]);
		cbThursday.setChecked(items[4]);
		cbFriday.setChecked(items[5]);
		cbSaturday.setChecked(items[6]);
	}


	/**
	 * None hides the configuration block; Weekly shows the day row, Monthly the type row, and
	 * chosen dates shows the calendar and hides the summary.
	 */
	private void updateBlockVisibility() {
		llConfigure.setVisibility((state == STATE_REPEAT_NONE) ? View.GONE : View.VISIBLE);
		tvRepeatSummary.setVisibility( (state == STATE_REPEAT_CALENDAR) ? View.GONE : View.VISIBLE);
		blockDays.setVisibility((state == STATE_REPEAT_WEEKLY) ? View.VISIBLE : View.GONE);
		llRepeatMonthlyType.setVisibility((state == STATE_REPEAT_MONTHLY) ? View.VISIBLE : View.GONE);
		calendarLayout.setVisibility((state == STATE_REPEAT_CALENDAR) ? View.VISIBLE : View.GONE);
	}


	/**
	 * Builds the summary from repeatValue, intervalIdx, the mask, the reference date and the To
	 * label. For code 8 with intervalIdx 1 and Monday and Wednesday checked, it reads "every 2
	 * weeks on Monday, Wednesday" in the resource strings. Codes 0 and 32 keep a blank body.
	 */
	private void updateRepeatSummary() {
		// Repeat summary for Daily/Weekly/Monthly
		String summary = " ";
		String on = mActivity.getString(R.string.repeat_on);

		// Refreshed here so that a new interval or unit suffix also updates the interval label,
		// which the summary reuses.
		tvRepeatInterval.setText(intervals[intervalIdx] + everyText);

		switch (repeatValue) {
			case 1:
				if (intervalIdx > 0) {
					summary = mActivity.getString(R.string.repeat_every) + " " + tvRepeatInterval.getText();
				} else summary = mActivity.getString(R.string.repeat_mode_daily);
				break;
			case 8:
			case 7:
				if (intervalIdx > 0) {
					summary = mActivity.getString(R.string.repeat_every) + " " + tvRepeatInterval.getText();
				} else summary = mActivity.getString(R.string.repeat_mode_weekly);
				summary += " " + on;
				boolean firstDay = true;
				// With the Monday row, slot 1 (Monday) reads days[0] and slot 0 (Sunday) reads
				// days[6].
				for (int i = 0; i < weeklyRepeatMask.length; i++) {
					if (weeklyRepeatMask[i]) {
						// The mask is Sunday-based; days is Monday-first when the Monday block is shown.
						String dayName = blockDays.getId() == R.id.blockDaysMonday ? days[(i + 6) % 7] : days[i];
						summary += firstDay ? " " + dayName : ", " + dayName;
						firstDay = false;
					}
				}
				break;
			case 30:
				if (intervalIdx > 0) {
					summary = mActivity.getString(R.string.repeat_every) + " " + tvRepeatInterval.getText();
				} else summary = mActivity.getString(R.string.repeat_mode_monthly);
				// Uses the reference date's day of month, so the 15th gives "day 15".
				summary += " " + on + " " + mActivity.getString(R.string.repeat_day) + " " + gregorianCalendar.get(Calendar.DATE);
				break;
			case 31:
				if (intervalIdx > 0) {
					summary = mActivity.getString(R.string.repeat_every) + " " + tvRepeatInterval.getText();
				} else summary = mActivity.getString(R.string.repeat_mode_monthly);
				// Uses the reference date's weekday occurrence; the third Tuesday of a month gives
				// "3" followed by shortDays[2].
				summary += " " + on + " " + gregorianCalendar.get(Calendar.DAY_OF_WEEK_IN_MONTH) + " "
						+ shortDays[gregorianCalendar.get(Calendar.DAY_OF_WEEK) - 1];
				break;
			case 365:
				if (intervalIdx > 0) {
					summary = mActivity.getString(R.string.repeat_every) + " " + tvRepeatInterval.getText();
				} else summary = mActivity.getString(R.string.repeat_annually);
				break;
		}
		// Append the end date if one is set
		if (tvTo.getText() != null && tvTo.getText().length() > 0) {
			summary += ", " + mActivity.getString(R.string.repeat_until) + " " + tvTo.getText();
		}
		tvRepeatSummary.setText(summary);
	}

	@Override
	public void saveState() {
		savedState.put("GLOBAL_KEY_VIEW_ID", screen);
		savedState.put("GLOBAL_KEY_MODE", mode);
	}

	/**
	 * The bundle must hold Integer values for the year, month and day keys; a missing key fails on
	 * unboxing. The bundle is kept as savedState and changed in place.
	 */
	public void readBundle(HashMap<String, Object> bundle) {
		savedState = bundle;

		// Use Calendar Date instead of Current Date
		year = ((Integer) bundle.get("TASKS_EDIT_KEY_YEAR")).intValue();
		month = ((Integer) bundle.get("TASKS_EDIT_KEY_MONTH")).intValue();
		day = ((Integer) bundle.get("TASKS_EDIT_KEY_DAY")).intValue();
		// The month is 0-based as GregorianCalendar expects, and the time is midnight.
		gregorianCalendar = new GregorianCalendar(year, month, day, 0, 0);

		if (bundle.containsKey("GLOBAL_KEY_VIEW_ID")) {
			screen = ((Integer) bundle.get("GLOBAL_KEY_VIEW_ID")).intValue();
			mode = ((Integer) bundle.get("GLOBAL_KEY_MODE")).intValue();
		}

		eventToEdit = (CalendarEvent) bundle.get("TASKS_EDIT_KEY_EVENT");
		// For a new event, the created object is put into the bundle so later screens share it,
		// and the old repeat values -1 and 0 are recorded there.
		if (eventToEdit == null) {
			this.eventToEdit = new CalendarEvent();
			this.eventToEdit.setCategoryId(-1);
			this.eventToEdit.setIsPlanned(-1);

			if (bundle.containsKey("PREVIOUS_BUNDLE")) {
				// When the previous screen was in mode 1, the new event is marked planned with
				// Integer.MAX_VALUE; other modes leave -1.
				int mode = ((Integer) ((HashMap<String, Object>)bundle.get("PREVIOUS_BUNDLE")).get("GLOBAL_KEY_MODE")).intValue();
				switch (mode) {
					case 1:
						this.eventToEdit.setIsPlanned(Integer.MAX_VALUE);
						break;
				}
			}

			bundle.put("TASKS_EDIT_KEY_EVENT", this.eventToEdit);
			bundle.put("TASKS_EDIT_KEY_CREATING_NEW", new Boolean(true));

			oldRepeatType = -1;
			bundle.put("TASKS_EDIT_KEY_OLD_REPEAT", oldRepeatType);

			oldRepeatMask = 0;
			bundle.put("TASKS_EDIT_KEY_OLD_REPEAT_MASK", oldRepeatMask);
		} else {

			// Prefers old values stored by an earlier visit, so a reopened screen still restores
			// the values from before editing.
			if (bundle.containsKey("TASKS_EDIT_KEY_OLD_REPEAT"))
				oldRepeatType = (Integer)(bundle.get("TASKS_EDIT_KEY_OLD_REPEAT"));
			else 	oldRepeatType = eventToEdit.getRepeat();
			if (bundle.containsKey("TASKS_EDIT_KEY_OLD_REPEAT_MASK"))
				oldRepeatMask = (Integer)(bundle.get("TASKS_EDIT_KEY_OLD_REPEAT_MASK"));
			else 	oldRepeatMask = eventToEdit.getRepeatMask();

			// A positive start date replaces the bundle date as the reference; hour, minute and
			// second are zeroed.
			if (this.eventToEdit.getStartDate() > 0L) {
				gregorianCalendar.setTimeInMillis(this.eventToEdit.getStartDate());
				gregorianCalendar.set(Calendar.HOUR_OF_DAY,0);
				gregorianCalendar.set(Calendar.MINUTE,0);
				gregorianCalendar.set(Calendar.SECOND,0);
			}

			if (bundle.containsKey("PREVIOUS_BUNDLE")) {
				int mode = ((Integer) ((HashMap<String, Object>)bundle.get("PREVIOUS_BUNDLE")).get("GLOBAL_KEY_MODE")).intValue();
				switch (mode) {
					// When the previous screen was in mode 0, the planned flag is reset to -1.
					case 0:
						this.eventToEdit.setIsPlanned(-1);
						break;
				}
			}
		}
	}

	/**
	 * Codes 7 and 8 both check Weekly and codes 30 and 31 both check Monthly; unknown codes check
	 * nothing.
	 */
	public void setItemChecked(int repeat) {

		switch (repeat) {
			case 0:
				rbRepeatOnce.setChecked(true);
				break;
			case 1:
				rbRepeatDaily.setChecked(true);
				break;
			case 7:
				rbRepeatWeekly.setChecked(true);
				break;
			case 8:
				rbRepeatWeekly.setChecked(true);
				break;
			case 30:
			case 31:
				rbRepeatMonthly.setChecked(true);
				break;
			case 32:
				rbRepeatSpecificDates.setChecked(true);
				break;
			case 365:
				rbRepeatYearly.setChecked(true);
				break;
		}
	}


	private void updateEvent() {
		setNewRepeatMode(repeatValue);
	}

	// Pack weekly Repeat Mask
	private int packMask(boolean[] days) {
		int mask = 0;
		for (int i = 0; i < days.length; ++i) {
			mask |= (days[i] ? (1 << i) : 0);
		}
		return mask;
	}

	// Unpack weekly Repeat Mask
	private boolean[] unpackMask(int mask, int maxSize) {
		boolean[] days = new boolean[maxSize];
		for (int i = 0; i < maxSize; i++) {
			days[i] = ((1 << i) & mask) > 0;
		}
		return days;
	}

	/**
	 * Each path ends in handleBackBtn; because save sets saved, the new values survive only on
	 * paths that called save.
	 */
	private void setNewRepeatMode(int newMode) {
		if (newMode == 8) {

			int counter = 0;
			boolean exit = false;
			// The loop stops at the first checked day, so counter reaches the array length only
			// when no day is checked.
			for (int i = 0; i < weeklyRepeatMask.length && !exit; i++) {
				if (!weeklyRepeatMask[i]) {
					counter++;
				} else {
					System.out.println("need to set repeat mask: ");
					eventToEdit.setRepeat(8);
					eventToEdit.setRepeatMask(packMask(weeklyRepeatMask));
					exit = true;
					// Publishes the new mask under the previous bundle's old-mask key.
					if (savedState != null && savedState.containsKey("PREVIOUS_BUNDLE")) {
						HashMap<String, Object> bundle = (HashMap<String, Object>) savedState.get("PREVIOUS_BUNDLE");
						bundle.put("TASKS_EDIT_KEY_OLD_REPEAT_MASK", eventToEdit.getRepeatMask());
					}
					save();
				}
			}
			// No day selected: fall back to no repeat
			if (counter == weeklyRepeatMask.length) {
				eventToEdit.setRepeat(0);
				eventToEdit.setRepeatMask(0);
				save();
			}
			handleBackBtn();
		} else if (newMode == 32) {
			// The first checked cell triggers a single save, storing the selection and the
			// calendar's shown year and month in the previous bundle. With no cell checked, save
			// is not called and handleBackBtn puts the old values back.
			boolean[] selected = calendarWidget.getCheckedCells();
			boolean exit = false;
			for (int i = 0; i < selected.length && !exit; i++) {
				if (!selected[i]) {

				} else {
					// The mask is reset only when switching into code 32 from another code.
					if (eventToEdit.getRepeat() != 32) {
						eventToEdit.setRepeatMask(0);
					}
					saveSelection((HashMap<String, Object>)savedState.get("PREVIOUS_BUNDLE"), selected);
					HashMap<String, Object> bundle = (HashMap<String, Object>) savedState.get("PREVIOUS_BUNDLE");
					bundle.put("CALENDAR_KEY_MULTIPLE_MODE_YEAR", calendarWidget.getYear());
					bundle.put("CALENDAR_KEY_MULTIPLE_MODE_MONTH", calendarWidget.getMonth());
					eventToEdit.setRepeat(32);
					exit = true;
					save();
				}
			}
			handleBackBtn();
		} else {
			// Codes without a weekly mask store mask 0.
			eventToEdit.setRepeat(newMode);
			eventToEdit.setRepeatMask(0);
			save();
			handleBackBtn();
		}
	}

	/**
	 * Set by save and read by handleBackBtn to decide whether to put the old repeat values back.
	 */
	boolean saved = false;
	// Save active Repeat parameters
	private void save() {
		saved = true;
		int repeatMode = eventToEdit.getRepeat();

		// Interval initialization
		if (intervalIdx > 0 || eventToEdit.getInterval() > 0) eventToEdit.setInterval(intervalIdx + 1);
		// From/To initialization
		if (fromDate != null && toDate != null) {
			// An inverted range drops both ends, so active_from falls back to the reference date
			// and active_to is cleared below.
			if (fromDate.after(toDate)) {
				fromDate = null;
				toDate = null;
			}
		}
		// Weekly repeat specific
		if (repeatMode == 8 && eventToEdit.getInterval() > 1) {
			int startDay = Calendar.SUNDAY;
			Settings settings = Settings.getInstance(mActivity);
			if (settings.containsKey("week_start_day")) startDay = (Integer)(settings.dict.get("week_start_day"));
			GregorianCalendar weekStart = (GregorianCalendar) gregorianCalendar.clone();
			if (fromDate != null) weekStart.setTime(fromDate);
			weekStart.setFirstDayOfWeek(startDay);
			weekStart.set(Calendar.DAY_OF_WEEK, startDay);
			eventToEdit.setActive_from(weekStart.getTimeInMillis());
		} else {
			eventToEdit.setActive_from(fromDate != null ? fromDate.getTime() : gregorianCalendar.getTimeInMillis());
		}
		// -1 marks an open-ended range.
		eventToEdit.setActive_to(toDate != null ? toDate.getTime() : -1);

		// Dates are realigned only when the code differs from the old one or is 32.
		if (eventToEdit.getRepeat() != oldRepeatType || repeatMode == 32) {
			if (eventToEdit.getStartDate() > eventToEdit.getEndDate()) {
			}
			// Setting proper DATE for START/END dates
			Date dateStart = new Date(eventToEdit.getStartDate());
			Date dateEnd = new Date(eventToEdit.getEndDate());
			Date dateRemind = new Date(eventToEdit.getRemindDate());

			int multyYear;
			int multyMonth;
			// Setting day 1 before changing year and month keeps a day such as 31 from rolling
			// into the next month; the original day of month is applied afterwards.
			if (repeatMode == 32) {
				multyYear = year;
				multyMonth = month;

				dateStart.setDate(1);
				dateStart.setYear(multyYear - 1900);
				dateStart.setMonth(multyMonth);

				dateEnd.setDate(1);
				dateEnd.setYear(multyYear - 1900);
				dateEnd.setMonth(multyMonth);

				dateRemind.setDate(1);
				dateRemind.setYear(multyYear - 1900);
				dateRemind.setMonth(multyMonth);

				dateStart.setDate(new Date(eventToEdit.getStartDate()).getDate());
				dateEnd.setDate(new Date(eventToEdit.getEndDate()).getDate());
				dateRemind.setDate(new Date(eventToEdit.getRemindDate()).getDate());
			} else if (repeatMode != 32) {
				dateStart.setDate(1);
				dateStart.setYear(year - 1900);
				dateStart.setMonth(month);
				dateStart.setDate(day);
				dateEnd.setDate(1);
				dateEnd.setYear(year - 1900);
				dateEnd.setMonth(month);
				dateEnd.setDate(day);
				dateRemind.setDate(1);
				dateRemind.setYear(year - 1900);
				dateRemind.setMonth(month);
				dateRemind.setDate(day);
			}

			eventToEdit.setStartDate(dateStart.getTime());
			eventToEdit.setEndDate(dateEnd.getTime());
			// The remind date is written only when the event reports it as valid.
			if (eventToEdit.getRemindValid())
				eventToEdit.setRemindDate(dateRemind.getTime());
		}
	}

	/**
	 * The checkmark is the large-screen save action.
	 */
	private void setupTopPanel() {
		topPanelLabel.setVisibility(View.VISIBLE);
		topPanelLabel.setText(R.string.repeats);
		topPanelButtonRight.setImageResource(mActivity.getThemeAttribute(R.attr.btn_topbar_checkmark));
		topPanelButtonRight.setVisibility(View.VISIBLE);
		topPanelButtonRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(android.view.View v) {
				saveRepeat();
			}
		});
	}

	/**
	 * Asks the activity for date dialog 0 for From and 1 for To; updateDate below reads the picked
	 * date back from the activity.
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

	/**
	 * Shows the intervals "1" to "30" with the current one checked; the checked position becomes
	 * intervalIdx.
	 */
	private View.OnClickListener mBtnRepeatIntervalListener = new View.OnClickListener() {
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle(mActivity.getString(R.string.dlg_interval_picker_title));

			builder.setPositiveButton(R.string.settings_set, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					intervalIdx = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
					updateRepeatSummary();
					dialog.cancel();
				}
			});
			builder.setNegativeButton(R.string.settings_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			// The tapped interval is taken only on Set.
			builder.setSingleChoiceItems(intervals, intervalIdx, null);
			AlertDialog alert = builder.create();
			alert.show();
		}
	};


	/**
	 * Position 0 gives code 30 and position 1 gives code 31, and the label and summary follow the
	 * choice.
	 */
	private View.OnClickListener mBtnMonthlyTypeListener = new View.OnClickListener() {
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle(mActivity.getString(R.string.repeat_by));
			builder.setPositiveButton(R.string.settings_set, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					monthlyTypeIdx = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
					repeatValue = monthlyTypeIdx == DAY_OF_MONTH ? 30 : 31;
					tvRepeatMonthlyType.setText(monthlyTypes[monthlyTypeIdx]);
					updateRepeatSummary();
					dialog.cancel();
				}
			});
			builder.setNegativeButton(R.string.settings_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			// The tapped type, and with it repeatValue, is taken only on Set.
			builder.setSingleChoiceItems(monthlyTypes, monthlyTypeIdx, null);
			AlertDialog alert = builder.create();
			alert.show();
		}
	};

	@Override
	public void handleBackBtn() {
		if (!saved){
			eventToEdit.setRepeat(oldRepeatType);
			eventToEdit.setRepeatMask(oldRepeatMask);
			if (savedState != null && savedState.containsKey("PREVIOUS_BUNDLE")) {
				HashMap<String, Object> bundle = (HashMap<String, Object>) savedState.get("PREVIOUS_BUNDLE");
				bundle.put("TASKS_EDIT_KEY_OLD_REPEAT_MASK", oldRepeatMask);
				bundle.put("TASKS_EDIT_KEY_OLD_REPEAT", oldRepeatType);
			}
		}
		showPreviousView();
	}

	public void onHideKeyboard ()    {}

	@Override
	public void onGone ()    {}

	@Override
	public void updateDate(boolean bFrom) {
		int[] date = mActivity.getDate();
		if (bFrom) {
			tvFrom.setText(months[date[1]] + " " + date[2] + ", " + date[0] + " ");
			GregorianCalendar calendar = new GregorianCalendar(date[0], date[1], date[2]);
			fromDate = calendar.getTime();
		} else {
			tvTo.setText(months[date[1]] + " " + date[2] + ", " + date[0] + " ");
			GregorianCalendar calendar = new GregorianCalendar(date[0], date[1], date[2]);
			toDate = calendar.getTime();
		}
		updateRepeatSummary();
	}

	// ----------------------------------------------------------------------------
	// Calendar
	// ----------------------------------------------------------------------------
	private Cell prevFocusedCell = null;
	/**
	 * Checked-cell flags carried across month changes and layout rebuilds; the default has 31
	 * entries.
	 */
	boolean[] selection;
	/**
	 * Keeps the current checks, rebuilds the widget, resets it to the bundle's year and month,
	 * resizes it and puts the checks back.
	 */
	public void updateLayout() {
		boolean[] newSel = calendarWidget.getCheckedCells();
		if (newSel != null) selection = newSel;

		calendarWidget.getYear();
		calendarWidget.getMonth();

		int year = (Integer)savedState.get("TASKS_EDIT_KEY_YEAR");
		int month =(Integer) savedState.get("TASKS_EDIT_KEY_MONTH");
		setupCalendarData(null);
		calendarWidget.setYearAndMonth(year, month, true);

		DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		if (MainActivity.is_large_screen) {
			if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)  {
				calendarWidget.getLayoutParams().height = dm.widthPixels;
			} else {
				// Large landscape screens use the display width minus 700 pixels as the height.
				calendarWidget.getLayoutParams().height = dm.widthPixels - 700;
			}
		}
		updateYearMonth();
		updateCellsSelection(selection);
	}

	/**
	 * Puts the widget in multi-select mode with this view as cell listener; raw touch coordinates
	 * are stored so that the click handler can pass them to goToDayTask.
	 */
	public void setupCalendarData(HashMap<String, Object> bundle) {
		calendarWidget = (CalendarWidget) middleView.findViewById(R.id.cwTasksRepeatCalendar);
		calendarWidget.setOnCellTouchListener(this);
		calendarWidget.setIsMultipleSelectMode(true);
		calendarWidget.setDbWork(mActivity.getDB());

		calendarWidget.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				xEvent = (int)event.getX();
				yEvent = (int)event.getY();
				// Returning false lets the click listener still fire after a touch.
				return false;
			}
		});
		calendarWidget.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					calendarWidget.goToDayTask(xEvent, yEvent);
				}
			});

		DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		if (MainActivity.is_large_screen) {
			if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)  {
				calendarWidget.getLayoutParams().height = dm.widthPixels;
			} else {
				calendarWidget.getLayoutParams().height = dm.widthPixels - 700;
			}
		}

		// A stored calendar year and month open the widget on that month; otherwise it keeps its
		// current month.
		if (bundle != null && bundle.containsKey("CALENDAR_KEY_YEAR")) {
			int year = ((Integer) bundle.get("CALENDAR_KEY_YEAR")).intValue();
			int month = ((Integer) bundle.get("CALENDAR_KEY_MONTH")).intValue();
  			calendarWidget.setYearAndMonth(year, month);
		}

		updateYearMonth();

		View prev = (View)middleView.findViewById(R.id.llTasksRepeatPrevBtn);
		prev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reads the checks before switching months and puts the same flags back by
				// position afterwards.
				selection = calendarWidget.getCheckedCells();
				calendarWidget.previousMonth();
				updateYearMonth();
				updateCellsSelection(selection);
			}
		});

		View next = (View)middleView.findViewById(R.id.llTasksRepeatNextBtn);
		next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selection = calendarWidget.getCheckedCells();
				calendarWidget.nextMonth();
				updateYearMonth();
				updateCellsSelection(selection);
			}
		});
	}

	private void updateYearMonth() {
		TextView monthYear = (TextView)middleView.findViewById(R.id.tvTasksRepeatMonthYear);
		monthYear.setText(MonthConstants.getMonthName(mActivity, calendarWidget.getMonth()) + ", " + calendarWidget.getYear());
	}

	/**
	 * Applies the checks after 200 ms on the current thread's looper, then toggles visibility to
	 * force a redraw; null skips it.
	 */
	private void updateCellsSelection(final boolean[] selection) {
		if (selection != null) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					calendarWidget.setCheckedCells(selection);
					calendarWidget.setVisibility(View.INVISIBLE);
					calendarWidget.setVisibility(View.VISIBLE);
				}
			}, 200);
		}
	}

	private int xEvent, yEvent;
	/**
	 * The key is shared with readSelection, which reads the same array back.
	 */
	private void saveSelection(HashMap<String, Object> bundle, boolean[] selection) {
		bundle.put("CALENDAR_KEY_IS_MULTIPLE_MODE", selection);
	}

	/**
	 * Returns the stored flags when the key holds an array, otherwise 31 unchecked flags.
	 */
	private boolean[] readSelection(HashMap<String, Object> bundle) {
		if (bundle != null) {
			if (bundle.containsKey("CALENDAR_KEY_IS_MULTIPLE_MODE")) {
				Object obj = bundle.get("CALENDAR_KEY_IS_MULTIPLE_MODE");
				if (obj != null && obj.getClass().isArray()) {
					return (boolean[]) obj;
				}
			}
		}
		return new boolean[31];
	}

	public interface TaskRepeatDialogListener {
		public void onClick(int idx);
	}

	@Override
	public void onTouch(Cell cell) {
		if (cell instanceof CalendarWidget.GrayCell) return;
		cell.toggleSelected();
		calendarWidget.invalidate();
	}

	@Override
	public void onFocus(Cell cell) {
		if (prevFocusedCell != null) prevFocusedCell.toggleFocused();

		prevFocusedCell = cell;
		cell.toggleFocused();
		calendarWidget.invalidate();
	}
	// END of Calendar
}
