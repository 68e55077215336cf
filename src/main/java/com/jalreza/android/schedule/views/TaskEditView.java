/*
 * Runs the screen that creates or edits one task. The constructor inflates a phone or tablet
 * layout, readBundle restores the edited CalendarEvent and the selected day from a HashMap bundle,
 * and setupScreen binds numbered rows to handlers that open category, time, repeat, notes and
 * calendar choosers. Time pickers are opened through the activity, which hands the result back to
 * updateTime; currPicker, set before each picker opens, decides which field that result lands in.
 * On large screens a second event, eventActual, is edited beside eventToEdit, and a planned/actual
 * toggle switches which one the From and To rows show. saveTask may first ask how to apply an edit
 * to a repeating task; updateEvent then fills missing times, writes to the database on a
 * background thread, and either clears the form for another new task or returns to the previous
 * view.
 */
package com.jalreza.android.schedule.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.services.calendar.model.CalendarListEntry;
import com.jalreza.android.schedule.Constants;
import com.jalreza.android.schedule.GoogleAuthDialog;
import com.jalreza.android.schedule.MainActivity;
import com.jalreza.android.schedule.data.CalendarEvent;
import com.jalreza.android.schedule.data.Category;
import com.jalreza.android.schedule.data.Settings;
import com.jalreza.android.schedule.helpers.EditTextWithSoftKeyboard;
import com.jalreza.android.schedule.helpers.TabletAlertDialog;
import com.jalreza.android.schedule.service.CalendarSynchronizer;
import com.jalreza.android.schedule.views.settings.SettingsMainView;
import com.jalreza.android.schedule.widget.WidgetProvider;
import com.jalreza.android.schedulelib.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Set;
import java.util.TimeZone;

/**
 * Reads and writes fields it does not declare (mActivity, savedState, screen, mode, topPanelLabel,
 * topPanelButtonRight), so it depends on MiddleViewTemplate for them; one instance holds the whole
 * state of a single edit session.
 */
public class TaskEditView extends MiddleViewTemplate {
	/**
	 * Both interpolators serve only the two-stage slide played in updateEvent after a new task is
	 * saved.
	 */
	private Interpolator accelerate = new AccelerateInterpolator();
	private Interpolator decelerate = new DecelerateInterpolator();
	private EditTextWithSoftKeyboard edtTitle;
	private TextView tvFrom, tvTo, tvRepeat, tvRepeatsHeader, tvAlarm, tvNotes, tvCalendar;
	private TextView tvAddTaskPlanned, tvAddTaskActual;
	private TextView tvCategory;
	private LinearLayout llAnimated;
	private TableRow trRepeatsRow;
	private TableRow trCalendarRow;
	private ImageView ivRepeatsDivider;
	private ImageView ivCalendarDivider;
	/**
	 * Keyed by category id; used to show the current category's name and color and to mark it
	 * checked.
	 */
	private HashMap<Integer, Category> allCategories;
	/**
	 * eventToEdit is the task being edited, and the planned one on large screens; oldEvent is a
	 * copy made in readBundle only when an existing event is opened, so it stays null for new
	 * tasks; eventActual is set only on large screens.
	 */
	private CalendarEvent eventToEdit, oldEvent, eventActual;
	/**
	 * year, month and day are the selected day from the bundle, with month counted from 0 as
	 * GregorianCalendar expects (setupTopPanel prints month + 1); currPicker holds one of the
	 * TIME_PICKER_* values for the picker now open.
	 */
	private int year, month, day, currPicker;
	/**
	 * days is indexed like the bits of weeklyRepeatMask, shortDays by DAY_OF_WEEK - 1, and months
	 * by Calendar.MONTH.
	 */
	private String[] days, shortDays, months;
	/**
	 * Midnight of the selected day, or of an existing event's start day; updateTime builds planned
	 * times on it and setRepeatText reads its day-of-month and weekday.
	 */
	private GregorianCalendar gregorianCalendar;
	private HashMap<String, Object> bundle;
	private boolean isNewTask = true; 
	private boolean isRepeatTask = false;
	/**
	 * oldRepeatType is the repeat code when editing began, -1 for a new task; updateEvent compares
	 * it with the current code to decide whether to move the dates.
	 */
	private int oldRepeatType, oldRepeatMask;
	/**
	 * Seven flags unpacked from the low bits of the repeat mask at construction, read only to
	 * build the weekly repeat text.
	 */
	private boolean[] weeklyRepeatMask;
	/**
	 * Scratch calendar in the default time zone, shared by formatTime and showTimePicker; every
	 * use sets it first, so it carries nothing between calls.
	 */
	private Calendar calendar;
	private Integer[] allCategoryKeys; 
	/**
	 * Both dialog fields are kept only so onGone can dismiss whichever calendar chooser is open.
	 */
	private Dialog tabletCalsDlg;
	/**
	 * Stays null until the first successful fetch, then is reused for every later chooser; the
	 * fetch inserts a "none" entry at index 0.
	 */
	private ArrayList<CalendarListEntry> calendarListEntries;
	/**
	 * Cancelled in onGone; getGoogleCalendars swaps in a fresh task once this one has finished.
	 */
	private GoogleCalendarsTask calsTask = new GoogleCalendarsTask();
	private AlertDialog calsDlg;
	/**
	 * True while the tablet form shows the planned event; the constructor forces it to false on
	 * phones.
	 */
	private boolean isCompositePlanned;
	/**
	 * Found only on large screens, so it is null on phones and every use checks for that.
	 */
	private ImageView imgCategoryColor;
	
	/**
	 * multyYear and multyMonth are filled from the bundle in readBundle and overwritten with year
	 * and month in updateEvent for repeat code 32.
	 */
	private int multyYear; 
	private int multyMonth;

	/**
	 * The TIME_PICKER_* values are stored in currPicker to route a picked or cleared time to From,
	 * To or the reminder.
	 */
	public static final int TIME_PICKER_FROM = 0;
	public static final int TIME_PICKER_TO = 1;
	public static final int TIME_PICKER_REMIND = 2;

	/**
	 * Each CLEAR_* value equals the tag of the From, To or Alarm row, so the long-click handler
	 * can switch on the row tag directly.
	 */
	public static final int CLEAR_FROM = 2;
	public static final int CLEAR_TO = 3;
	public static final int CLEAR_ALARM = 5;

	/**
	 * Set by any edit; on large screens saveState stores it, and a successful save clears it in
	 * savedState.
	 */
	public boolean bDataNotSaved;
	private LayoutInflater inflater;

	public TaskEditView(final MainActivity mActivity, HashMap<String, Object> bundle) {
		super(mActivity, 1, -1);
		
		inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Empties the middle layout before this screen's layout is added, because setupScreen
		// finds views by searching getLayoutMiddle and must not hit views left from another
		// screen.
		mActivity.getLayoutMiddle().removeAllViews();
		View layout = inflater.inflate(MainActivity.getLayoutID(
				R.layout.content_tasks_edit,
				R.layout.tablet_content_tasks_edit), null);

		mActivity.getLayoutMiddle().addView(layout, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		allCategories = mActivity.getDB().getAllCategories(false);

		Resources res = mActivity.getResources();
		days = res.getStringArray(R.array.long_day_names);
		shortDays = res.getStringArray(R.array.shortDays);
		months = res.getStringArray(R.array.month_names_short);
		
		this.bundle = bundle;


		// readBundle must run first: it sets eventToEdit, year, month, day, gregorianCalendar and
		// mode, which every later step reads.
		readBundle(bundle);
		TimeZone tz = TimeZone.getDefault();
		// Created before setupScreen because setupScreen formats times through formatTime, which
		// writes to this calendar.
		calendar = Calendar.getInstance(tz);
		
		// mode may have been replaced from the bundle by readBundle just above.
		setMode(mode);
		
		// Only bits 0 to 6 are kept; for example mask 5 (binary 101) marks days[0] and days[2].
		weeklyRepeatMask = unpackMask(eventToEdit.getRepeatMask(), 7);
		
		setupScreen();

		Set<Integer> keys = allCategories.keySet();
		Object []keyArray = keys.toArray();
		allCategoryKeys = new Integer[keyArray.length];
		
		for (int i = 0; i < keyArray.length; i++) {
			allCategoryKeys[i] = (Integer) keyArray[i];
		}
		
		int catID = eventToEdit.getCategoryId();
		
		// A new task has category -1 and calendar events have Integer.MIN_VALUE, so both fail the
		// >= 0 test and nothing is checked.
		if (catID >= 0 && keys.contains(catID)) {
			allCategories.get(catID).setChecked(true);
		}

		
		// setCompositeMode calls updateData, which uses tvRepeatsHeader and other views that
		// setupScreen finds only on large screens, so this must follow setupScreen.
		if (MainActivity.is_large_screen) {
			layoutTopPanel();
			setupTopPanel();
			setCompositeMode(isCompositePlanned);		
		} else {
			isCompositePlanned = false;
		}		
	}
	
	@Override
	public void handleBackBtn()
	{
		showPreviousView();
	}
	
	@Override
	public void onGone() {
		// Hides the keyboard, stops any calendar fetch still running and closes an open calendar
		// chooser, so nothing from this screen lingers after it goes away.
		InputMethodManager imm =  (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edtTitle.getWindowToken(), 0);
		
		calsTask.cancel(true);
		
		if (MainActivity.is_large_screen && tabletCalsDlg != null) {
			tabletCalsDlg.dismiss();
		} else if (calsDlg != null) {
			calsDlg.dismiss();
		}	
	}


	/**
	 * A null category clears the text and hides the swatch. The color is masked with 0xccffffff,
	 * which keeps red, green and blue and keeps only the alpha bits set in 0xcc; for example
	 * 0xff3366aa becomes 0xcc3366aa.
	 */
	private void updateCategoryNameAndColor(Category cat) {
		
		if (cat != null) {
			tvCategory.setText(cat.name);			
			if (imgCategoryColor != null) {
				imgCategoryColor.setVisibility(View.VISIBLE);
				int color = 0xccffffff & cat.color;
				imgCategoryColor.setBackgroundColor(color);
			}
		} else {
			tvCategory.setText("");								
			if (imgCategoryColor != null) {
				imgCategoryColor.setVisibility(View.GONE);
			}						
		}
	}
	
	private void setupScreen() {
		
		View middleView = mActivity.getLayoutMiddle();
		llAnimated = (LinearLayout) middleView.findViewById(R.id.llTaskEditAnimated);
		// Caches are turned on for llAnimated because updateEvent slides it after each saved new
		// task.
		llAnimated.setDrawingCacheEnabled(true);
		llAnimated.setAnimationCacheEnabled(true);
		
		TableLayout tableLayout = (TableLayout) middleView.findViewById(R.id.taskEditTableAll);

		// Rows carry the string tags "0" to "8"; tag 1 gets no listener, and the layout must
		// provide every other tag, since v is used without a null check.
		for (int i = 0; i < 9; i++)
		{
			if(i != 1)
			{
				View v = tableLayout.findViewWithTag(""+i);
				v.setClickable(true);
				v.setOnClickListener(rowsClickListener);
				// Only the From, To and Alarm rows get a long-click that offers to clear their
				// time.
				if(i == CLEAR_FROM || i == CLEAR_TO || i == CLEAR_ALARM)
				{
					v.setLongClickable(true);
					v.setOnLongClickListener(clearTimeLongClickListener);
				}
			}
		}
		
		tvCategory = (TextView) middleView.findViewById(R.id.taskEditTvCategory);
		edtTitle = (EditTextWithSoftKeyboard) middleView.findViewById(R.id.taskEditEtTitle);
		tvCalendar = (TextView) middleView.findViewById(R.id.taskEditTvCalendar);
		tvFrom = (TextView) middleView.findViewById(R.id.taskEditTvFrom);
		tvTo = (TextView) middleView.findViewById(R.id.taskEditTvTo);
		tvRepeat = (TextView) middleView.findViewById(R.id.taskEditTvRepeat);
		tvAlarm = (TextView) middleView.findViewById(R.id.taskEditTvAlarm);
		tvNotes = (TextView) middleView.findViewById(R.id.taskEditTvNotes);
		
		trRepeatsRow = (TableRow) middleView.findViewById(R.id.tr4);
		ivRepeatsDivider = (ImageView) middleView.findViewById(R.id.ivRepeatsDivider);
		trCalendarRow = (TableRow) middleView.findViewById(R.id.tr8);
		ivCalendarDivider = (ImageView) middleView.findViewById(R.id.ivCalendarDivider);
		
		if (MainActivity.is_large_screen) {			
			tvRepeatsHeader = (TextView) middleView.findViewById(R.id.tvRepeatsHeader);
			imgCategoryColor = (ImageView) middleView.findViewById(R.id.imgCategoryColor);
						
			tvAddTaskPlanned = (TextView) middleView.findViewById(R.id.tvAddTaskPlanned);			
			tvAddTaskActual = (TextView) middleView.findViewById(R.id.tvAddTaskActual);			
			// The tags tell the shared listener which button was pressed: 0 selects the planned
			// view and 1 the actual view.
			tvAddTaskPlanned.setTag(new Integer(0));
			tvAddTaskActual.setTag(new Integer(1));
			
			View.OnClickListener onSwitchCompositeMode = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Integer m = (Integer) v.getTag();
					setCompositeMode(m == 0);
				}				
			};
			
			tvAddTaskPlanned.setOnClickListener(onSwitchCompositeMode);
			tvAddTaskActual.setOnClickListener(onSwitchCompositeMode);
		} else {
			// On phones the repeat and calendar rows appear only when isPlanned is -1, which
			// readBundle sets for new tasks (unless the previous screen was in mode 1) and for
			// events opened from a mode 0 screen.
			trRepeatsRow.setVisibility(eventToEdit.getIsPlanned() == -1 ? View.VISIBLE : View.GONE);
			ivRepeatsDivider.setVisibility(eventToEdit.getIsPlanned() == -1 ? View.VISIBLE : View.GONE);

			trCalendarRow.setVisibility(eventToEdit.getIsPlanned() == -1 ? View.VISIBLE : View.GONE);
			ivCalendarDivider.setVisibility(eventToEdit.getIsPlanned() == -1 ? View.VISIBLE : View.GONE);			
		}
		
		// set Category
		int catID = eventToEdit.getCategoryId();
		
		// Integer.MIN_VALUE is not a key in allCategories, so a stand-alone Category with the
		// calendars caption and Constants.CALENDARS_CATEGORY_COLOR is built only to show its name
		// and swatch.
		if (catID == Integer.MIN_VALUE) {
			Category calsCategory = new Category(Integer.MIN_VALUE, 
					mActivity.getString(R.string.category_calendars), Constants.CALENDARS_CATEGORY_COLOR);
			
			updateCategoryNameAndColor(calsCategory);
		} else {			
			updateCategoryNameAndColor(allCategories.get(catID));
		}
		
		
		// The text is filled before the watcher is attached, so filling it does not mark the task
		// as changed.
		edtTitle.setText(eventToEdit.getDescription());
		edtTitle.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Marks the task unsaved only when the text differs from the stored description
				// ignoring case, or when a null description gains text; the description is still
				// rewritten on every change.
				if((eventToEdit.getDescription() == null && s.length()>0) || (eventToEdit.getDescription() != null && !eventToEdit.getDescription().equalsIgnoreCase(s.toString()))){
					bDataNotSaved = true;
				}
				eventToEdit.setDescription(s.toString());
			}
		});

		edtTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean bKeepOnScreen = true;
	      // For Done, Next, a null action or the Enter key, the keyboard is hidden and false is
	      // returned, so the editor's default handling still runs; any other action is reported as
	      // handled.
	      if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_NEXT
	    		  || (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
	      	hideSoftKeyboard(edtTitle);
	      	edtTitle.clearFocus();	
	      	bKeepOnScreen = false;
	      }
				return bKeepOnScreen;
			}
		});
		
		String calName = eventToEdit.getCalendarName();
		if (calName != null) {
			tvCalendar.setText(calName);
		} else {
			tvCalendar.setText("");
		}
		
		// formatTime leaves a row blank when its valid flag is false, whatever the stored time.
		formatTime(tvFrom, eventToEdit.getStartDate(), eventToEdit.getStartValid());
		formatTime(tvTo, eventToEdit.getEndDate(), eventToEdit.getEndValid());
		setRepeatText();
		formatTime(tvAlarm, eventToEdit.getRemindDate(), eventToEdit.getRemindValid());
		tvNotes.setText(eventToEdit.getNotes());
	}


	private View.OnLongClickListener clearTimeLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// Tags are strings, so they are parsed before being compared with the CLEAR_* values.
			final int tag = Integer.parseInt(v.getTag().toString());

			boolean bShow = true;
			switch (tag) {
			case CLEAR_FROM:
				if(tvFrom.getText().equals(""))
				{
					bShow = false;
				}
				break;

			case CLEAR_TO:
				if(tvTo.getText().equals(""))
				{
					bShow = false;
				}
				break;

			case CLEAR_ALARM:
				if(tvAlarm.getText().equals(""))
				{
					bShow = false;
				}
				break;
			}

			// The confirmation appears only when the row shows a time; returning true in every
			// case consumes the long press, so no plain click follows it.
			if(bShow)
			{
				showClearTimeDialog(tag);
			}

			return true;
		}
	};

	private View.OnClickListener rowsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Integer tag = Integer.parseInt(v.getTag().toString());
			
			// repeat (4) and calendar (8) rows are available only in the pro version
			if((tag != 4 || checkRestriction()) 
					&& (tag != 8 || checkRestriction())){
				// Tags map to rows: 0 category, 2 From, 3 To, 4 repeat, 5 reminder, 6 notes, 8
				// calendar; other tags do nothing here.
				switch (tag) {
				case 0:
					showCategoriesSelection();
					// The keyboard is closed once the category chooser is open, so it does not
					// cover the dialog.
					hideSoftKeyboard(edtTitle);
					edtTitle.clearFocus();						
					break;

				case 8:
					refreshAuth();
					break;
					
				case 2:	
					// Uses the same rule as showTimePicker and updateTime: eventActual is used
					// only in the tablet actual view, and eventToEdit everywhere else.
					if (MainActivity.is_large_screen && isCompositePlanned || !MainActivity.is_large_screen) {
						showTimePicker(eventToEdit.getStartValid() ? eventToEdit.getStartDate() 
								: (eventToEdit.getEndValid() ? eventToEdit.getEndDate() : 0), TIME_PICKER_FROM);
					} else {
						showTimePicker(eventActual.getStartValid() ? eventActual.getStartDate() 
								: (eventActual.getEndValid() ? eventActual.getEndDate() : 0), TIME_PICKER_FROM);					
					}
					break;
					
				case 3:
					if (MainActivity.is_large_screen && isCompositePlanned || !MainActivity.is_large_screen) {
						showTimePicker(eventToEdit.getEndValid() ? eventToEdit.getEndDate() 
								: (eventToEdit.getStartValid() ? eventToEdit.getStartDate() : 0), TIME_PICKER_TO);						
					} else {
						showTimePicker(eventActual.getEndValid() ? eventActual.getEndDate() 
								: (eventActual.getStartValid() ? eventActual.getStartDate() : 0), TIME_PICKER_TO);											
					}					
					break;
					
				case 4:
					showRepeatModesView();
					break;
				case 5:
					// Passes 0 when no reminder is set, which makes showTimePicker derive a
					// suggestion from the End or Start time.
					showTimePicker(eventToEdit.getRemindValid() ? eventToEdit.getRemindDate() : 0, TIME_PICKER_REMIND);
					break;
				case 6:
					showNotesScreen();
					break;
				}
			}
		}
	};

	/**
	 * Fails only when the category is negative and not Integer.MIN_VALUE, for example -1 when none
	 * was chosen. Otherwise it fills missing times: a zero Start takes End, or 23:59 on
	 * gregorianCalendar's day when End is zero too, and a zero End then takes Start. With both
	 * zero, both become 23:59 of that day.
	 */
	private boolean checkNecassaryFields()
	{
		boolean bRet = false;

		if(eventToEdit.getCategoryId() < 0 && eventToEdit.getCategoryId() != Integer.MIN_VALUE)
			bRet = false;
		else
		{
			// fill missing start and end times			
			if (eventToEdit.getStartDate() == 0) {
				if (eventToEdit.getEndDate() != 0L) {
					eventToEdit.setStartDate(eventToEdit.getEndDate());
				} else {
					// These sets change gregorianCalendar itself, so it keeps 23:59 until
					// updateTime next sets its hour and minute.
					gregorianCalendar.set(Calendar.HOUR_OF_DAY, 23);
					gregorianCalendar.set(Calendar.MINUTE, 59);
					eventToEdit.setStartDate(gregorianCalendar.getTimeInMillis());
				}
			}

			if (eventToEdit.getEndDate() == 0) {
				eventToEdit.setEndDate(eventToEdit.getStartDate());
			}

			bRet = true;
		}

		return bRet;
	}
	
	/**
	 * Ends the old series on the day before the selected one: active_to becomes midnight at the
	 * start of the previous day, and only oldEvent is written, with a fresh creation time.
	 */
	private void updateRepeatPreviousEvents() {
		GregorianCalendar cal = new GregorianCalendar(year, month, day);
		cal.add(Calendar.DATE, -1);
		long end = cal.getTimeInMillis();
		oldEvent.setCreationDate(new GregorianCalendar(TimeZone.getDefault()).getTimeInMillis());		 
		oldEvent.setActive_to(end);
		
		mActivity.getDB().addOrUpdateEvent(oldEvent);				
	}

	public void saveTask() {
		if (oldEvent != null) {
			// if the calendar was changed, queue the task for removal
			// from the old calendar
			
			String oldCalId = oldEvent.getCalendarId();
			String newCalId = eventToEdit.getCalendarId();			
			 
			// A task is queued only when both calendar ids are set and differ; moving into or out
			// of no calendar queues nothing.
			if (newCalId != null && oldCalId != null && !newCalId.equals(oldCalId)) {
				// remove task from old calendar
				Settings settings = Settings.getInstance(mActivity);
				
				ArrayList<CalendarEvent> tasksToDelete = new ArrayList<CalendarEvent>();
				
				// The stored list is loaded first so deletions queued earlier are kept when the
				// new entry is appended.
				if (settings.containsKey("sync_tasks_to_delete")) {
					tasksToDelete = (ArrayList<CalendarEvent>) settings.getObject("sync_tasks_to_delete");
				} 

				// The queued entry is built from oldEvent because oldEvent still holds the
				// previous calendar id.
				CalendarEvent taskToDelete = new CalendarEvent(oldEvent);
				
				tasksToDelete.add(taskToDelete);
		
                // The list is put straight into settings.dict and written out with save().
                settings.dict.put("sync_tasks_to_delete", tasksToDelete);
                settings.save();				
			}			
			
			// check if the task was repeated before and still repeats
			
			int oldRepeat = 0;
			// Repeat and category come from the stored row, not from oldEvent; if no row is found
			// they stay 0 and -1, which skips the dialog below.
			int oldCategory = -1;
			Cursor c = mActivity.getDB().getEventByID(oldEvent.getId());
			if (c != null && c.moveToNext()) {
				CalendarEvent dbEvent = new CalendarEvent(c);
				oldRepeat = dbEvent.getRepeat();
				oldCategory = dbEvent.getCategoryId();
			}
			if (c != null) {
				c.close();
			}

			// Asks only for an existing stored task that repeated and still repeats, has a real
			// id, and keeps its stored category; the three buttons save this occurrence, this and
			// later occurrences, or the whole series.
			if (!isNewTask && oldRepeat != 0 && eventToEdit.getRepeat() != 0
					&& eventToEdit.getId() != -1 && eventToEdit.getCategoryId() == oldCategory) {
				// ask about edition repeatable events
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setMessage(R.string.edit_repeat_task_msg);
				builder.setPositiveButton(R.string.edit_task_only_this,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								// add a repeat exception to the root event
								GregorianCalendar cal = new GregorianCalendar(
										year, month, day);
								cal.add(GregorianCalendar.DATE, 1);
								long dayStart = cal.getTimeInMillis();
								mActivity.getDB()
										.addRepeatException(
												eventToEdit.getGoogleId(),
												eventToEdit.getId(), dayStart);
								// add new non repeat event
								CalendarEvent newEvent = new CalendarEvent(
										eventToEdit);
								newEvent.setId(-1);
								newEvent.setRepeat(0);
								eventToEdit = newEvent;
								updateEvent();
							}
						});
				builder.setNeutralButton(R.string.edit_task_following,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								// start a new event from the current day and
								// end the previous one the day before
								GregorianCalendar cal = new GregorianCalendar(
										year, month, day);
								// The active range of the new series begins at midnight of the
								// edited day; the task starts that day at its start time and
								// keeps its duration.
								long dayStart = cal.getTimeInMillis();
								// Only the hour and minute of the old start are read, in the
								// default time zone, and moved onto the selected day.
								Calendar time = Calendar.getInstance();
								time.setTimeInMillis(eventToEdit.getStartDate());
								cal.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
								cal.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
								long start = cal.getTimeInMillis();
								CalendarEvent newEvent = new CalendarEvent(
										eventToEdit);
								newEvent.setId(-1);
								newEvent.setStartDate(start);
								// The end keeps the original length: a start of 09:00 and end of
								// 10:30 become 09:00 and 10:30 on the selected day.
								newEvent.setEndDate(start + eventToEdit.getEndDate() - eventToEdit.getStartDate());
								newEvent.setActive_from(dayStart);
								eventToEdit = newEvent;
								// The old series is closed on the previous day before the new
								// series from the selected day is saved.
								updateRepeatPreviousEvents();
								updateEvent();
							}
						});
				builder.setNegativeButton(R.string.edit_task_all_tasks,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								// Saves eventToEdit over the whole series with no exception or
								// split.
								updateEvent();
							}
						});
				AlertDialog editRepeatDialog = builder.create();
				editRepeatDialog.show();
			} else {
				updateEvent();
			}
		} else {
			updateEvent();
		}
	}

	/**
	 * The Yes handler blanks the row and sets currPicker to the matching field before
	 * mActivity.clearTime(); updateTime uses currPicker to decide which field a cleared (negative)
	 * time empties.
	 */
	private void showClearTimeDialog(final int tag) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		final AlertDialog alert = builder.create();

		alert.setMessage(mActivity.getString(R.string.dlg_clear_time_msg));
		alert.setButton(DialogInterface.BUTTON1, mActivity.getString(R.string.dlg_yes_btn), new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (tag) {
				case TaskEditView.CLEAR_FROM:
					tvFrom.setText("");
					currPicker = TIME_PICKER_FROM;
					break;

				case TaskEditView.CLEAR_TO:
					tvTo.setText("");
					currPicker = TIME_PICKER_TO;
					break;

				case TaskEditView.CLEAR_ALARM:
					tvAlarm.setText("");
					currPicker = TIME_PICKER_REMIND;
					break;
				}

				mActivity.clearTime();

				alert.dismiss();
			}
		});
		alert.setButton(DialogInterface.BUTTON2, mActivity.getString(R.string.dlg_no_btn), new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				alert.dismiss();			
			}
		});

		alert.show();		
	}
	
	/**
	 * Called only on large screens, since it uses tvRepeatsHeader. From and To come from
	 * eventToEdit in the planned view and from eventActual in the actual view; the category,
	 * title, repeat, reminder and notes always come from eventToEdit, and the repeat and calendar
	 * rows show only in the planned view.
	 */
	private void updateData(boolean isCompositePlanned) {
		int catID = eventToEdit.getCategoryId();
		
		// Known ids show their name; Integer.MIN_VALUE shows the calendars caption; any other id,
		// such as -1, leaves the category blank.
		if (allCategories.containsKey(catID)) {
			tvCategory.setText(allCategories.get(catID).name);
		} else {
			if (catID == Integer.MIN_VALUE) {
				tvCategory.setText(mActivity.getString(R.string.category_calendars));
			} else {
				tvCategory.setText("");
			}
		}
		
		
		edtTitle.setText(eventToEdit.getDescription());

		if (isCompositePlanned) {
			formatTime(tvFrom, eventToEdit.getStartDate(), eventToEdit.getStartValid());
			formatTime(tvTo, eventToEdit.getEndDate(), eventToEdit.getEndValid());
		} else {			
			formatTime(tvFrom, eventActual.getStartDate(), eventActual.getStartValid());
			formatTime(tvTo, eventActual.getEndDate(), eventActual.getEndValid());
		}
	
		tvRepeatsHeader.setVisibility(isCompositePlanned ? View.VISIBLE : View.GONE);
		trRepeatsRow.setVisibility(isCompositePlanned ? View.VISIBLE : View.GONE);
		trCalendarRow.setVisibility(isCompositePlanned ? View.VISIBLE : View.GONE);
		ivCalendarDivider.setVisibility(isCompositePlanned ? View.VISIBLE : View.GONE);
		setRepeatText();
		formatTime(tvAlarm, eventToEdit.getRemindDate(), eventToEdit.getRemindValid());
		tvNotes.setText(eventToEdit.getNotes());		
	}
	
	
	/**
	 * Saves the flag, refills the form from the chosen event, and then restyles both toggle
	 * buttons so the chosen one shows the pressed look.
	 */
	private void setCompositeMode(boolean bPlanned) {
		isCompositePlanned = bPlanned;
		updateData(isCompositePlanned);
		
		int activeTextColor = 0xff454f51;
		int notActiveTextColor = 0xffffffff;
		
		if (bPlanned) {
			tvAddTaskPlanned.setTextColor(activeTextColor);				
			tvAddTaskPlanned.setBackgroundResource(mActivity.getThemeAttribute(R.attr.btn_addtask_planned_pressed));
			tvAddTaskActual.setTextColor(notActiveTextColor);			
			tvAddTaskActual.setBackgroundResource(mActivity.getThemeAttribute(R.attr.btn_addtask_actual_unpressed));			
		} else {
			tvAddTaskPlanned.setTextColor(notActiveTextColor);			
			tvAddTaskPlanned.setBackgroundResource(mActivity.getThemeAttribute(R.attr.btn_addtask_planned_unpressed));
			tvAddTaskActual.setTextColor(activeTextColor);				
			tvAddTaskActual.setBackgroundResource(mActivity.getThemeAttribute(R.attr.btn_addtask_actual_pressed));			
		}		
	}	

	private void setupTopPanel() {		
		topPanelLabel.setVisibility(View.VISIBLE);
		
		// %02d only pads, so day 5, month index 2 and a four-digit year give 05.03. followed by
		// the full year.
		String template = "%02d.%02d.%02d"; 
		topPanelLabel.setText(String.format(template, day, month + 1, year));
	

		topPanelButtonRight.setImageResource(mActivity.getThemeAttribute(R.attr.btn_topbar_checkmark));
		topPanelButtonRight.setVisibility(View.VISIBLE);
		
		// On large screens the checkmark in the top panel is the save button.
		topPanelButtonRight.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				saveTask();
			}
		});		
	}

	private void updateWidget() {		
		Context context = mActivity;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);

        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        WidgetProvider wprov = new WidgetProvider();        
        wprov.onUpdate(context, appWidgetManager, allWidgetIds);
        
        
        appWidgetManager.updateAppWidget(thisWidget, updateViews);		
	}
	
	/**
	 * Blank when timeValid is false; otherwise a 12-hour pattern with an AM/PM marker, or a
	 * 24-hour pattern when the device uses 24-hour time.
	 */
	private void formatTime(TextView tv, long time, boolean timeValid) {
		
		if (!timeValid) {
			tv.setText("");
		} else {
			calendar.setTimeInMillis(time);
	
			String format = "hh:mm a";
	
			if (DateFormat.is24HourFormat(mActivity)) {
				format = "kk:mm";
			}
	
			CharSequence text = DateFormat.format(format, calendar.getTime());
	
			tv.setText(text);
		}
	}

	/**
	 * Builds the repeat row from the repeat code: 0 once, 1 daily, 7 or 8 weekly with day names,
	 * 30 monthly on a day number, 31 monthly on an nth weekday, 32 specific dates, 365 yearly; any
	 * other code leaves a single space. An interval above 1 switches to the "every N" wording.
	 */
	private void setRepeatText() {
		String repeatText = " ";

		String on = mActivity.getString(R.string.repeat_on);

		switch (eventToEdit.getRepeat()) {
			case 1:
				if (eventToEdit.getInterval() > 1) {					
					repeatText = mActivity.getString(R.string.repeat_every) + " "
							   + eventToEdit.getInterval() + " " + mActivity.getString(R.string.repeat_days);
				} else {					
					repeatText = mActivity.getString(R.string.repeat_mode_daily);
				}		
				break;
			case 7:
			case 8:
				if (eventToEdit.getInterval() > 1) {
					repeatText = mActivity.getString(R.string.repeat_every) + " "
							   + eventToEdit.getInterval() + " " + mActivity.getString(R.string.repeat_weeks);					
				} else {				
					repeatText = mActivity.getString(R.string.repeat_mode_weekly);					
				}		
				
				// Lists each set flag in day order; flags 0 and 2 with interval 2 give "every 2
				// weeks on" followed by days[0] and days[2], separated by a comma.
				if (weeklyRepeatMask != null) {
					repeatText += " " + on;
					boolean firstDay = true;
					for (int i = 0; i < weeklyRepeatMask.length; i++) {
						if (weeklyRepeatMask[i]) {
							String day;
							if (firstDay) {
								day = " " + (days[i]);
								firstDay = false;
							} else {
								day = ", " + (days[i]);
							}
							repeatText += day;
						}
					}
				}
				break;

			case 30:
				if (eventToEdit.getInterval() > 1) {
					repeatText = mActivity.getString(R.string.repeat_every) + " "
							   + eventToEdit.getInterval() + " " + mActivity.getString(R.string.repeat_months);
				} else {					
					repeatText = mActivity.getString(R.string.repeat_mode_monthly);
				}			
				// The day number comes from gregorianCalendar, the selected day or the event's
				// start day, not from the stored repeat mask.
				repeatText += " " + on + " " + mActivity.getString(R.string.repeat_day) 
							 + " " + gregorianCalendar.get(Calendar.DAY_OF_MONTH);
				break;
			case 31:
				if (eventToEdit.getInterval() > 1) {
					repeatText = mActivity.getString(R.string.repeat_every) + " "
							   + eventToEdit.getInterval() + " " + mActivity.getString(R.string.repeat_months);
				} else {
					repeatText = mActivity.getString(R.string.repeat_mode_monthly);
				}			
				// DAY_OF_WEEK counts from 1 for Sunday, hence the - 1; the third Tuesday gives "on
				// 3" and shortDays[2].
				repeatText += " " + on + " " + gregorianCalendar.get(Calendar.DAY_OF_WEEK_IN_MONTH) + " "
							 + shortDays[gregorianCalendar.get(Calendar.DAY_OF_WEEK) - 1];
				break;

			case 32:
				repeatText = mActivity.getResources().getString(R.string.repeat_mode_specific_dates);
				break;

			case 365:
				if (eventToEdit.getInterval() > 1) {
					repeatText = mActivity.getString(R.string.repeat_every) + " "
							   + eventToEdit.getInterval() + " " + mActivity.getString(R.string.repeat_years);
				} else {					
					repeatText = mActivity.getString(R.string.repeat_annually);
				}			
				break;
				
			case 0:
				repeatText = mActivity.getResources().getString(R.string.repeat_mode_once);				
				break;
		}

		// A positive active_to on a repeating task adds an end in the form short month, day, comma
		// and year.
		if (eventToEdit.getActive_to() > 0 && eventToEdit.getRepeat() != 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(eventToEdit.getActive_to());
			String ends = months[cal.get(Calendar.MONTH)] + " " + cal.get(Calendar.DATE) + ", " + cal.get(Calendar.YEAR) + " ";
			repeatText += ", " + mActivity.getString(R.string.repeat_until) + " " + ends; 
		}
		
		tvRepeat.setText(repeatText);	
			
	}

	/**
	 * Records in currPicker which field the picker edits and seeds its hour and minute. For start
	 * and end the seed comes from the event edited in the current mode; time is used only for the reminder and any other
	 * picker type.
	 */
	private void showTimePicker(long time, int pickerType) {
		currPicker = pickerType;	
		
		int hourIncrement = 0;
		int minIncrement = 30;
		
		Settings settings = Settings.getInstance(mActivity);
		
		// Without a stored duration, suggestions are 30 minutes apart; a stored duration is placed
		// on calendar and its hour and minute fields are used as the step.
		if (settings.containsKey("average_task_duration")) {
			long averageTaskDuration = (Long) settings.getObject("average_task_duration");
			calendar.setTimeInMillis(averageTaskDuration);
			hourIncrement = calendar.get(Calendar.HOUR_OF_DAY);
			minIncrement = calendar.get(Calendar.MINUTE);
		}
		
		
		
		// Start and end are suggested from the event edited in the current view, not from the time
		// argument.
		CalendarEvent seedEvent = (MainActivity.is_large_screen && !isCompositePlanned) ? eventActual : eventToEdit;
		if(pickerType == TIME_PICKER_FROM)
		{
			// With only End set, From suggests End minus the step, e.g. 10:00 with the default
			// step gives 09:30; otherwise the existing Start, or the current time.
			if(seedEvent.getEndValid() && !seedEvent.getStartValid()){
				
				calendar.setTimeInMillis(seedEvent.getEndDate());
				calendar.add(Calendar.HOUR_OF_DAY, -hourIncrement);
				calendar.add(Calendar.MINUTE, -minIncrement);
			}
			else
				if(seedEvent.getStartValid())
					calendar.setTimeInMillis(seedEvent.getStartDate());
			else
				calendar.setTimeInMillis(System.currentTimeMillis());
		}
		else
			if(pickerType == TIME_PICKER_TO)
			{
				// With only Start set, To suggests Start plus the step; otherwise the existing
				// End, or now plus the step.
				if(seedEvent.getStartValid() && !seedEvent.getEndValid()){
					calendar.setTimeInMillis(seedEvent.getStartDate());
					calendar.add(Calendar.HOUR_OF_DAY, hourIncrement);
					calendar.add(Calendar.MINUTE, minIncrement);
				}
				else
					if(seedEvent.getEndValid())
						calendar.setTimeInMillis(seedEvent.getEndDate());
					else{
						calendar.setTimeInMillis(System.currentTimeMillis());
						calendar.add(Calendar.HOUR_OF_DAY, hourIncrement);
						calendar.add(Calendar.MINUTE, minIncrement);
					}
			}
			else
				if(pickerType == TIME_PICKER_REMIND)
				{
					// With no reminder, it suggests 15 minutes before End, else 15 minutes after
					// Start; if neither is valid, calendar keeps whatever the lines above left in
					// it.
					if(time == 0)
					{
						if(eventToEdit.getEndValid()){
							calendar.setTimeInMillis(eventToEdit.getEndDate());
							calendar.add(Calendar.MINUTE, -15);
						}
							
						else
							if(eventToEdit.getStartValid()){
								calendar.setTimeInMillis(eventToEdit.getStartDate());
								calendar.add(Calendar.MINUTE, 15);
							}										
					}
					else
						calendar.setTimeInMillis(time);					
				}
				else
					if(time > 0)
						calendar.setTimeInMillis(time);
					else
						calendar.setTimeInMillis(System.currentTimeMillis());

		// Only hour and minute reach the activity; the date part of calendar is dropped, and
		// updateTime later puts the picked time on a base day.
		mActivity.setTimeForPickers(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
		mActivity.showDialog(2);
	}

	@Override
	public void updateTime() {
		// A negative hour or minute from the activity means clear the field named by currPicker,
		// not set it.
		boolean bClear = false;

		int[] time = mActivity.getTime();

		int hour = time[0];
		int minute = time[1];		

		bClear = hour < 0 || minute < 0;
		 
		GregorianCalendar calToUse;
		CalendarEvent eventToSetTime;		
		
		// Planned times are built on gregorianCalendar and so land on its day; tablet actual times
		// are built on a new calendar at midnight of the selected day.
		if(isCompositePlanned || !MainActivity.is_large_screen){
			eventToSetTime = eventToEdit;
			calToUse = gregorianCalendar;
		} else {
			eventToSetTime = eventActual;
			calToUse = new GregorianCalendar(year, month, day);			
		}
		
		// Set for every result, including a clear.
		bDataNotSaved = true;
		
		if (bClear) {
			if (currPicker == TIME_PICKER_FROM) {
				eventToSetTime.setStartDate(0);
				eventToSetTime.setStartValid(false);
				formatTime(tvFrom, 0, false);
			} else if (currPicker == TIME_PICKER_TO) {
				eventToSetTime.setEndDate(0);
				eventToSetTime.setEndValid(false);
				formatTime(tvTo, 0, false);
			} else if (currPicker == TIME_PICKER_REMIND) {
				eventToSetTime.setRemindDate(0);
				eventToSetTime.setRemindValid(false);
				formatTime(tvAlarm, 0, false);
			}
		} else {
			// Only hour and minute change, so picking 14:05 for From on the base day stores that
			// day at 14:05 in milliseconds.
			calToUse.set(Calendar.HOUR_OF_DAY, hour);
			calToUse.set(Calendar.MINUTE, minute);
			if (currPicker == TIME_PICKER_FROM) {
				eventToSetTime.setStartDate(calToUse.getTimeInMillis());
				eventToSetTime.setStartValid(true);
				formatTime(tvFrom, eventToSetTime.getStartDate(), true);				
			} else if (currPicker == TIME_PICKER_TO) {
				eventToSetTime.setEndDate(calToUse.getTimeInMillis());
				eventToSetTime.setEndValid(true);
				formatTime(tvTo, eventToSetTime.getEndDate(), true);
			} else if (currPicker == TIME_PICKER_REMIND) {
				eventToSetTime.setRemindDate(calToUse.getTimeInMillis());
				eventToSetTime.setRemindValid(true);
				formatTime(tvAlarm, eventToSetTime.getRemindDate(), true);								
			}
		}
	}
	
	/**
	 * Sets bit i for each true flag: {true, false, true} packs to 5. Arrays longer than 32 would
	 * wrap in the shift.
	 */
	private int packMask(boolean[] days) {
		int mask = 0;
		for (int i = 0; i < days.length; i++) {
			mask |= days[i] ? (1 << i) : 0;
		}
		return mask;
	}

	/**
	 * Reads bits 0 to maxSize - 1; the > 0 test never reports bit 31, whose mask is negative. With
	 * maxSize 31 the top bit read is bit 30.
	 */
	private boolean[] unpackMask(int mask, int maxSize) {
		boolean[] days = new boolean[maxSize];
		for (int i = 0; i < maxSize; i++) {
			days[i] = ((1 << i) & mask) > 0 ? true : false;
		}
		return days;
	}

	private void showCategoriesSelection() {
		// This map is keyed by sort key, so the current category is found in allCategories by id
		// and then checked here under its sortKey.
		final HashMap<Integer, Category> categories = mActivity.getDB().getAllCategoriesBySortKey(false);
		Set<Integer> keys = categories.keySet();
		Object []keyArray = keys.toArray();
		final Integer[] categoryKeys = new Integer[keyArray.length];
		
		for (int i = 0; i < keyArray.length; i++) {
			categoryKeys[i] = (Integer) keyArray[i];
		}
		
		int catID = eventToEdit.getCategoryId();
		Category category = allCategories.get(catID); 
		
		if (category != null) {
			int sortKey = category.sortKey;
			
			if (sortKey >= 0 && keys.contains(sortKey)) {
				categories.get(sortKey).setChecked(true);
			}			
		}
		
		if (MainActivity.is_large_screen) {
			final Dialog dlg = new Dialog(mActivity, R.style.Theme_Dialog_Translucent);
			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlg.setContentView(R.layout.tablet_dialog_choice_list);
			TextView tvCaption = (TextView) dlg.findViewById(R.id.dialog_caption);
			tvCaption.setText(R.string.dlg_category);
			
			
			ListView lv = (ListView) dlg.findViewById(R.id.dialog_content_list);

			LinearLayout llButtons = (LinearLayout)dlg.findViewById(R.id.dialog_buttons);
			View btnOK = llButtons.findViewById(R.id.dialogSet);
			View btnClear = llButtons.findViewById(R.id.dialogClear);
			btnClear.setVisibility(View.GONE);			
			View btnCancel = llButtons.findViewById(R.id.dialogCancel);
			
			llButtons.setVisibility(View.VISIBLE);
			
			
			CategoriesAdapter adapter = new CategoriesAdapter(mActivity, categories, categoryKeys);
			lv.setAdapter(adapter);
			
			
			btnOK.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					Category cat = null;

					// The first checked entry in the map's key order wins; with none checked the
					// event's category becomes -1.
					for(int i = 0; i < categoryKeys.length; i++) {
						if(categories.get(categoryKeys[i]).isChecked()) {
							cat = categories.get(categoryKeys[i]);
							break;
						}
					}
					
					updateCategoryNameAndColor(cat);
					
					eventToEdit.setCategoryId((cat == null) ? -1 : cat.id);
					bDataNotSaved = true;
					dlg.dismiss();					
				}
			});
			
			btnCancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dlg.dismiss();										
				}
			});
		
			dlg.show();
									
		} else {
			final AlertDialog alert = new AlertDialog.Builder(mActivity).create();

			LayoutInflater lf = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View dialogView = lf.inflate(R.layout.dialog_choice_list, null);
			
			alert.setView(dialogView);


			ListView lv = (ListView) dialogView.findViewById(R.id.dialog_categories_list);
			lv.setFadingEdgeLength(7);
			lv.setAdapter(new CategoriesAdapter(mActivity, categories, categoryKeys));

			alert.setTitle(mActivity.getString(R.string.dlg_category));
			alert.setButton(DialogInterface.BUTTON1, mActivity.getString(R.string.dlg_set_btn), new Dialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					Category cat = null;

					for(int i = 0; i < categoryKeys.length; i++) {
						if(categories.get(categoryKeys[i]).isChecked()) {
							cat = categories.get(categoryKeys[i]);
							break;
						}
					}
					
					updateCategoryNameAndColor(cat);
					
					eventToEdit.setCategoryId((cat == null) ? -1 : cat.id);
					bDataNotSaved = true;
					alert.dismiss();
				}
			});
			alert.setButton(DialogInterface.BUTTON2, mActivity.getString(R.string.dlg_cancel_btn), new Dialog.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					alert.dismiss();

				}
			});

			alert.show();
		}
	}

	private void showNotesScreen() {
		// State is saved first so the notes screen receives the current savedState.
		saveState();
		mActivity.handleMenuItemSelection(10, savedState);
	}
	
	private void showCalendarsSelection() {
		// -1 matches no index, so every entry is unchecked before the event's calendar, if any, is
		// selected by id.
		uncheckAllCalendars(-1);
		
		String calId = eventToEdit.getCalendarId();
		
		if (calId != null) {
			for (CalendarListEntry calendar : calendarListEntries) {
				if (calendar.getId().equals(calId)) {
					calendar.setSelected(true);
				}				
			}
		}
		
		
		if (MainActivity.is_large_screen) {
			
			tabletCalsDlg = new Dialog(mActivity, R.style.Theme_Dialog_Translucent);
			tabletCalsDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			tabletCalsDlg.setContentView(R.layout.tablet_dialog_choice_list);
			TextView tvCaption = (TextView) tabletCalsDlg.findViewById(R.id.dialog_caption);
			tvCaption.setText(R.string.settings_sync_calendars);
			
			
			ListView lv = (ListView) tabletCalsDlg.findViewById(R.id.dialog_content_list);
			
			LinearLayout llButtons = (LinearLayout)tabletCalsDlg.findViewById(R.id.dialog_buttons);
			View btnOK = llButtons.findViewById(R.id.dialogSet);
			View btnClear = llButtons.findViewById(R.id.dialogClear);
			btnClear.setVisibility(View.GONE);			
			View btnCancel = llButtons.findViewById(R.id.dialogCancel);
			
			llButtons.setVisibility(View.VISIBLE);
			
			
			
			lv.setAdapter(new CalendarsAdapter(mActivity, calendarListEntries));				
			btnOK.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CalendarListEntry calendar = null; 
					
					// The first selected entry is used; picking the inserted "none" entry stores
					// the id "none" and its summary, not null.
					for (int i = 0; i < calendarListEntries.size(); i++) {
						if (calendarListEntries.get(i).getSelected()) {
							calendar = calendarListEntries.get(i);
							break;								
						}														
					}
				
					tvCalendar.setText((calendar == null) ? "" : calendar.getSummary());
					eventToEdit.setCalendarId((calendar == null) ? null : calendar.getId());
					eventToEdit.setCalendarName((calendar == null) ? null : calendar.getSummary());
					bDataNotSaved = true;
					tabletCalsDlg.dismiss();					
				}
			});
			
			btnCancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					tabletCalsDlg.dismiss();										
				}
			});
		
			tabletCalsDlg.show();									
			
		} else {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			
			builder.setTitle(mActivity.getString(R.string.settings_sync_calendars));		
			builder.setPositiveButton(mActivity.getString(R.string.dlg_set_btn), new DialogInterface.OnClickListener() {  
				   public void onClick(DialogInterface dialog, int id) {					   
						CalendarListEntry calendar = null; 
						
						for (int i = 0; i < calendarListEntries.size(); i++) {
							if (calendarListEntries.get(i).getSelected()) {
								calendar = calendarListEntries.get(i);
								break;								
							}														
						}
					
						tvCalendar.setText((calendar == null) ? "" : calendar.getSummary());
						eventToEdit.setCalendarId((calendar == null) ? null : calendar.getId());
						eventToEdit.setCalendarName((calendar == null) ? null : calendar.getSummary());
						bDataNotSaved = true;
						dialog.dismiss();				   
				   }  
			});
	
			builder.setNegativeButton(mActivity.getString(R.string.dlg_cancel_btn), new DialogInterface.OnClickListener() {  
	            public void onClick(DialogInterface dialog, int id) {  
	                 dialog.cancel();  
	            }  
	        });
	
			CalendarsAdapter adapter = new CalendarsAdapter(mActivity, calendarListEntries);
			// The item listener only logs the index; Set reads the selection from getSelected() on
			// the entries.
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		               // The 'which' argument contains the index position
		               // of the selected item
		        	   System.out.println("onclick: " + which);
		           }
		    });
					
			calsDlg = builder.create();							
			calsDlg.show();		
		}
	}
	
	private void uncheckAllCalendars(int calendarToSkip) {
	  for (CalendarListEntry calendar : calendarListEntries) {
	      // indexOf scans the list on every entry, and with equal entries it returns the first
	      // match, so calendarToSkip is compared against that.
	      if (calendarListEntries.indexOf(calendar) == calendarToSkip) continue;
	      calendar.setSelected(false);
	  }				
	}

	private void showRepeatModesView() {		
		// saveState runs first so the repeat screen carries this screen's state under
		// PREVIOUS_BUNDLE.
		saveState();
		
		HashMap<String, Object> bundle = new HashMap<String, Object>();
		bundle.put("PREVIOUS_BUNDLE", savedState);
		bundle.put("TASKS_EDIT_KEY_YEAR", year);
		bundle.put("TASKS_EDIT_KEY_MONTH", month);
		bundle.put("TASKS_EDIT_KEY_DAY", day);
		bundle.put("TASKS_EDIT_KEY_EVENT", eventToEdit);
		// All 31 flags of the repeat mask go under CALENDAR_KEY_IS_MULTIPLE_MODE; readBundle
		// treats that key, when its value is an array, as a chosen set of dates.
		bundle.put("CALENDAR_KEY_IS_MULTIPLE_MODE", unpackMask(eventToEdit.getRepeatMask(), 31));
		bundle.put("CALENDAR_KEY_YEAR", year);
		bundle.put("CALENDAR_KEY_MONTH", month);
		
		mActivity.handleMenuItemSelection(20, bundle);		
	}	
	
	
    private void refreshAuth() {    	
    	// Offline shows a notice; with a usable token the calendars are fetched; otherwise an auth
    	// dialog opens with the progress bar showing.
    	if (mActivity.isOnline()) {				
			if (CalendarSynchronizer.getInstance(mActivity).isAccessTokenEnable()) {					
				getGoogleCalendars();
			} else {                
				mActivity.showGlobalProgressBar();
	        	
				GoogleAuthDialog authDialog = new GoogleAuthDialog(mActivity, "https://www.googleapis.com/auth/calendar");
		        authDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// If the dialog left a usable token, the account is set up off the main
						// thread and refreshAuth runs again, which then takes the fetch path;
						// otherwise the progress bar is just hidden.
						if (CalendarSynchronizer.getInstance(mActivity).isAccessTokenEnable()){
							// init account again
							new AsyncTask<Void, Void, Boolean>() {
								@Override
								protected void onPreExecute() {
								}
												
								@Override
								protected Boolean doInBackground(Void... params) {
									Boolean ret = false;
									
									try {													
										ret = CalendarSynchronizer.getInstance(mActivity).initAccount();										
									} catch (Exception e) {
										e.printStackTrace();
									}
									return ret;                        
								}
												
								@Override
								protected void onPostExecute(Boolean result) {
									mActivity.hideGlobalProgressBar();
									refreshAuth();
								}                    
							}.execute((Void[])null);						                                    
		                } else {
							mActivity.hideGlobalProgressBar();
						}
					}
				});
		        authDialog.show();               
            }
		} else {
			showNoInternetDialog();
		}    	    	
    }
	

	private void getGoogleCalendars() {
		// A cached list is shown at once; a running fetch makes a second tap do nothing.
		if (calendarListEntries != null) {
			showCalendarsSelection();
		} else {
			// an AsyncTask can run only once, so a finished fetch needs a new task
			if (calsTask.getStatus() == AsyncTask.Status.RUNNING) {
				return;
			}
			if (calsTask.getStatus() == AsyncTask.Status.FINISHED) {
				calsTask = new GoogleCalendarsTask();
			}
			calsTask.execute(new Void[0]); 		
		}
	}


	private void showNoInternetDialog() {
		if (MainActivity.is_large_screen) {
			TabletAlertDialog dialog = new TabletAlertDialog(mActivity, R.string.dlg_no_internet);
            dialog.setPositiveButton(R.string.dlg_ok_btn);
            // The OK button only closes the notice.
            dialog.setDialogResult(new TabletAlertDialog.AlertDialogListener() {
            	
		          @Override
		          public void onClick(boolean state) {
		            
		          }
		     });
		     dialog.show();				
		} else {
			AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
	        dialog.create();
	        dialog.setMessage(mActivity.getString(R.string.dlg_no_internet));
	        dialog.setNeutralButton(mActivity.getString(R.string.dlg_ok_btn),
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {	                    	
	                    }
	                });
	        dialog.show();
		}
	}
	
	
    /**
     * Allowed only when UPGRADED_TO_PRO is present and true; otherwise the state is saved, the
     * purchase dialog opens with it, and false is returned so the row does nothing.
     */
    private boolean checkRestriction(){
    	boolean allowed = true;
    	
    	if(!Settings.getInstance(mActivity).containsKey("UPGRADED_TO_PRO") || !(Boolean)Settings.getInstance(mActivity).getObject("UPGRADED_TO_PRO")){
    		saveState();
    		SettingsMainView.showPurchaseProVersionDialog(mActivity, savedState);
    		allowed = false;
    	}
    	
    	return allowed;
    }

    @Override
    public void saveState() {  
        // readBundle sets savedState to the incoming bundle, so these writes land in that same
        // map.
        savedState.put("GLOBAL_KEY_VIEW_ID", screen);
        savedState.put("GLOBAL_KEY_MODE", mode);        
            
        // The composite flag and the unsaved flag are kept only on large screens, matching where
        // readBundle reads them back.
        if (MainActivity.is_large_screen) {
        	savedState.put("TASKS_EDIT_KEY_COMPOSITE_PLANNED", isCompositePlanned);
    		savedState.put("TASKS_EDIT_KEY_HAS_NOT_SAVED_DATA", bDataNotSaved);
        }
    }
    
    public void readBundle(HashMap<String, Object> bundle) {
		savedState = bundle;
		// The bundle must hold year, month and day as Integers; gregorianCalendar starts at
		// midnight of that day.
		year = (Integer) bundle.get("TASKS_EDIT_KEY_YEAR");
		month = (Integer) bundle.get("TASKS_EDIT_KEY_MONTH");
		day = (Integer) bundle.get("TASKS_EDIT_KEY_DAY");
		gregorianCalendar = new GregorianCalendar(year, month, day, 0, 0);
		
		if(bundle.containsKey("GLOBAL_KEY_VIEW_ID"))
		{
			screen = (Integer) bundle.get("GLOBAL_KEY_VIEW_ID");
			mode = (Integer) bundle.get("GLOBAL_KEY_MODE");
		}

		eventToEdit = (CalendarEvent) bundle.get("TASKS_EDIT_KEY_EVENT");
		
		// A missing event means a new task: no category and isPlanned -1, or Integer.MAX_VALUE
		// when the previous screen was in mode 1; the event and starting repeat values are written
		// back into the bundle so a return to this screen reuses them.
		if (eventToEdit == null) {
			isNewTask = true;
			
			eventToEdit = new CalendarEvent();
			eventToEdit.setCategoryId(-1);
			eventToEdit.setIsPlanned(-1);
			
			if (bundle.containsKey("PREVIOUS_BUNDLE")) {
				int mode = (Integer)((HashMap<String, Object>)bundle.get("PREVIOUS_BUNDLE")).get("GLOBAL_KEY_MODE");

				if (mode == 1) {
					eventToEdit.setIsPlanned(Integer.MAX_VALUE);					
				}					
			}
			
			bundle.put("TASKS_EDIT_KEY_EVENT", eventToEdit);
			bundle.put("TASKS_EDIT_KEY_CREATING_NEW", new Boolean(true));
			oldRepeatType = -1;
			bundle.put("TASKS_EDIT_KEY_OLD_REPEAT", oldRepeatType);
			oldRepeatMask = 0;
			bundle.put("TASKS_EDIT_KEY_OLD_REPEAT_MASK", oldRepeatMask);			
		} else {
			isNewTask = false;
			// oldEvent is made from the event as it was when editing began, which saveTask
			// compares against.
			oldEvent = new CalendarEvent(eventToEdit);
			
			if (bundle.containsKey("TASKS_EDIT_KEY_OLD_REPEAT")) {
				oldRepeatType = (Integer)bundle.get("TASKS_EDIT_KEY_OLD_REPEAT");			
			} else {
				oldRepeatType = eventToEdit.getRepeat();				
			}

			// An existing event moves gregorianCalendar to midnight of its own start day, so times
			// picked later stay on that day rather than the selected one.
			if (eventToEdit.getStartDate() > 0) {
				gregorianCalendar.setTimeInMillis(eventToEdit.getStartDate());
				gregorianCalendar.set(Calendar.HOUR_OF_DAY, 0);
				gregorianCalendar.set(Calendar.MINUTE, 0);
				gregorianCalendar.set(Calendar.SECOND, 0);
			} 
			
			if (bundle.containsKey("PREVIOUS_BUNDLE")) {
				int mode = (Integer)((HashMap<String, Object>)bundle.get("PREVIOUS_BUNDLE")).get("GLOBAL_KEY_MODE");
				if (mode == 0) {
					eventToEdit.setIsPlanned(-1);					
				}					
			}
			
		}

		// After a return from a sub-screen the bundle already holds an event, so this flag is what
		// keeps a new task counted as new.
		if (bundle.containsKey("TASKS_EDIT_KEY_CREATING_NEW")) {
			isNewTask = (Boolean) bundle.get("TASKS_EDIT_KEY_CREATING_NEW");
		}
		
        // eventActual is created once and stored in the bundle, so it survives trips to
        // sub-screens; the planned view is the default.
        if (MainActivity.is_large_screen) {
        	eventActual = (CalendarEvent) bundle.get("TASKS_EDIT_KEY_EVENT_ACTUAL");
        	if (eventActual == null) {
        		eventActual = new CalendarEvent();
        		eventActual.setCategoryId(-1);
        		eventActual.setIsPlanned(Integer.MAX_VALUE);
        		bundle.put("TASKS_EDIT_KEY_EVENT_ACTUAL", eventActual);
        	}
   
            if (bundle.containsKey("TASKS_EDIT_KEY_COMPOSITE_PLANNED")) {
        		isCompositePlanned = (Boolean) bundle.get("TASKS_EDIT_KEY_COMPOSITE_PLANNED");
        	} else {
        		isCompositePlanned = true;
        	}	        
            
            if (bundle.containsKey("TASKS_EDIT_KEY_HAS_NOT_SAVED_DATA")) {
    			bDataNotSaved = (Boolean) bundle.get("TASKS_EDIT_KEY_HAS_NOT_SAVED_DATA");
            } else {
            	bDataNotSaved = false;
            }          
        }
          
		// The key is removed as soon as it is read, so a chosen set of dates is applied once: an
		// array sets repeat 32 with the packed mask, and the new mask becomes oldRepeatMask.
		if (bundle.containsKey("CALENDAR_KEY_IS_MULTIPLE_MODE")) {
			Object obj = bundle.get("CALENDAR_KEY_IS_MULTIPLE_MODE");
			bundle.remove("CALENDAR_KEY_IS_MULTIPLE_MODE");
			
				if (obj != null && obj.getClass().isArray()) {
					boolean []mask = (boolean[])obj;
					eventToEdit.setRepeat(32);
					eventToEdit.setRepeatMask(packMask(mask));
					
					if (bundle.containsKey("CALENDAR_KEY_MULTIPLE_MODE_YEAR")) {
						multyYear = (Integer) bundle.get("CALENDAR_KEY_MULTIPLE_MODE_YEAR");
						multyMonth = (Integer) bundle.get("CALENDAR_KEY_MULTIPLE_MODE_MONTH");
					}					
				}
			
			oldRepeatMask = eventToEdit.getRepeatMask();
		} else {			
			// Without new dates, a mask recorded in the bundle wins over the event's own mask;
			// otherwise the event's mask is recorded for later returns.
			if (bundle.containsKey("TASKS_EDIT_KEY_OLD_REPEAT_MASK")) {				
				oldRepeatMask = (Integer)bundle.get("TASKS_EDIT_KEY_OLD_REPEAT_MASK");
				eventToEdit.setRepeatMask(oldRepeatMask);
			} else {
	  			oldRepeatMask = eventToEdit.getRepeatMask();
	  			bundle.put("TASKS_EDIT_KEY_OLD_REPEAT_MASK", oldRepeatMask);
			}
		}	
		
		// The caption changes only when the bundle never went through the new-task branch, which
		// sets TASKS_EDIT_KEY_CREATING_NEW.
		if (!bundle.containsKey("TASKS_EDIT_KEY_CREATING_NEW")) {
			TextView tvGlobalCaption = (TextView) mActivity
					.findViewById(R.id.taskEditTvGlobalCaption);
			tvGlobalCaption.setText(R.string.edit_task);
		}
	}
    

	private class GoogleCalendarsTask extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected void onPreExecute() {
			mActivity.showGlobalProgressBar();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean ret = false;
			
			try {													
				// The field is assigned from the background thread; the result is true only for a
				// non-empty list when the task was not cancelled, and an exception leaves it
				// false.
				calendarListEntries = CalendarSynchronizer.getInstance(mActivity).getCalendars();
				
				if(this.isCancelled()) {
					ret = false;
				} else {
					ret = (calendarListEntries != null && !calendarListEntries.isEmpty());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;                        
		}
		
		@Override
		protected void onCancelled(Boolean result) {
			// A cancelled fetch only hides the progress bar.
			mActivity.hideGlobalProgressBar();					
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			mActivity.hideGlobalProgressBar();					
			
			// Nothing is shown for an empty or failed fetch; on success the "none" entry is put
			// first before the chooser opens.
			if(result != null && result){
				CalendarListEntry none = new CalendarListEntry();
				none.setId("none");
				none.setSummary(mActivity.getString(R.string.dlg_advance_time_none));				 
							
				calendarListEntries.add(0, none);
				
				showCalendarsSelection();
			}                    
		}
	}
	
	private void updateEvent() {
		if (checkNecassaryFields()) {
			
			// The first slide keeps its starting state, and when it ends a short 50 ms slide runs
			// on the whole middle layout.
			final Animation shake_before = AnimationUtils.loadAnimation(mActivity, R.anim.slide_left_before);
			shake_before.setFillEnabled(false);
			shake_before.setFillBefore(true);
			shake_before.setInterpolator(accelerate);
			
			shake_before.setAnimationListener(new Animation.AnimationListener() {
	
					@Override
					public void onAnimationStart(Animation animation) {}
	
					@Override
					public void onAnimationRepeat(Animation animation) {}
	
					@Override
					public void onAnimationEnd(Animation animation) {
						llAnimated.clearAnimation();
						Animation shake = AnimationUtils.loadAnimation(mActivity, R.anim.slide_left);
						shake.setInterpolator(decelerate);
						shake.setFillEnabled(true);
						shake.setFillBefore(true);
						shake.setDuration(50);
						mActivity.getLayoutMiddle().startAnimation(shake);
	
					}
				});
	
				new AsyncTask<Void, Void, Void>() {
	
					@Override
					protected void onPreExecute() {
					}
	
					@Override
					protected Void doInBackground(Void... params) {
	
						// Dates move to the selected day only when the repeat code changed since
						// editing began or is 32.
						int repeatMode = eventToEdit.getRepeat();
	
	
						// move the task dates to the selected day when the repeat mode changed
						if (eventToEdit.getRepeat() != oldRepeatType
								|| repeatMode == 32) {
	
							if (eventToEdit.getStartDate() > eventToEdit
									.getEndDate()) {
	
							}
	
							Date dateStart = new Date(eventToEdit.getStartDate());
							Date dateEnd = new Date(eventToEdit.getEndDate());
							Date dateRemind = new Date(eventToEdit.getRemindDate());
	
							// For code 32 the times move into the selected year and month but keep
							// their own day number; the day is set to 1 first so that, for
							// example, a 31st moved into a shorter month does not roll into the
							// next month before the real day is restored.
							if (repeatMode == 32) {								
								multyYear = year;
								multyMonth = month;
								dateStart.setYear(multyYear - 1900);
								dateStart.setMonth(multyMonth);
								dateStart.setDate(1);
	
								dateEnd.setYear(multyYear - 1900);
								dateEnd.setMonth(multyMonth);
								dateEnd.setDate(1);
	
								dateRemind.setYear(multyYear - 1900);
								dateRemind.setMonth(multyMonth);
								dateRemind.setDate(1);
	
	
								dateStart.setDate(new Date(eventToEdit.getStartDate())
								.getDate());
								dateEnd.setDate(new Date(eventToEdit.getEndDate())
								.getDate());
								dateRemind.setDate(new Date(eventToEdit.getRemindDate())
								.getDate());
							} else if (repeatMode != 32) {
								// Other codes move start, end and reminder to the selected year,
								// month and day while keeping each time of day.
								dateStart.setYear(year - 1900);
								dateStart.setMonth(month);
								dateStart.setDate(day);
	
								dateEnd.setYear(year - 1900);
								dateEnd.setMonth(month);
								dateEnd.setDate(day);
	
								dateRemind.setYear(year - 1900);
								dateRemind.setMonth(month);
								dateRemind.setDate(day);
							}
	
							eventToEdit.setStartDate(dateStart.getTime());
							eventToEdit.setEndDate(dateEnd.getTime());
							// The reminder date is written back only when the reminder is set.
							if(eventToEdit.getRemindValid()){
	
								eventToEdit.setRemindDate(dateRemind.getTime());
							}
	
						}
	
						eventToEdit.setCreationDate(new GregorianCalendar(
								TimeZone.getDefault()).getTimeInMillis());
						// A positive id returned by the database replaces the event's id, so a new
						// event carries its stored id afterwards.
						int id = mActivity.getDB().addOrUpdateEvent(eventToEdit);
	
						if (id > 0) {
							eventToEdit.setId(id);
						}
						
						if (MainActivity.is_large_screen) {							
							// The actual event is linked to the planned one through isPlanned,
							// takes its category, title and notes, has no calendar, repeat or
							// reminder, and is written on every save.
							eventActual.setIsPlanned(id); //add link to eventToEdit Id
							eventActual.setGoogleId(null);
							eventActual.setCalendarId(null);
							eventActual.setCalendarName(null);
							eventActual.setCategoryId(eventToEdit.getCategoryId());
							eventActual.setDescription(eventToEdit.getDescription());
							eventActual.setNotes(eventToEdit.getNotes());
							eventActual.setRepeat(0);
							eventActual.setRepeatMask(0);
							eventActual.setRemindValid(false);
							// Store pure actual task							
							mActivity.getDB().addOrUpdateEvent(eventActual);
							bDataNotSaved = false;
							savedState.put("TASKS_EDIT_KEY_HAS_NOT_SAVED_DATA", bDataNotSaved);
						}
						
						return null;
					}
	
					@Override
					protected void onPostExecute(Void result) {
						// A new task clears the form and plays the slide for the next entry; an
						// existing task returns to the previous view.
						if (isNewTask) {
							resetAllData();
							llAnimated.startAnimation(shake_before);
						} else {
							showPreviousView();
						}
					}
				}.execute((Void[]) null);
			} else {
				// The only failing check is a missing category, so the toast asks for one.
				Toast toast = Toast.makeText(mActivity, mActivity
						.getString(R.string.tasks_edit_choose_category),
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}

	}
	
	
	/**
	 * Builds a blank event the same way readBundle does for a new task, stores it in the bundle
	 * and rebuilds the screen; oldEvent and eventActual are left as they were.
	 */
	private void resetAllData() {
		eventToEdit = new CalendarEvent();
		eventToEdit.setCategoryId(-1);
		eventToEdit.setIsPlanned(-1);
		
		if (mode == 1) {
			eventToEdit.setIsPlanned(Integer.MAX_VALUE);
		}
		
		bundle.put("TASKS_EDIT_KEY_EVENT", eventToEdit);
		setupScreen();
	}	
}
