/*
 * Draws a six-week month grid over a stretched background image and tracks one cell object per
 * visible day. Each rebuild (initCells) reads day numbers from MonthDisplayHelper into a
 * CalendarDay table. When the month or year has changed, it then recomputes the per-cell category
 * colour arrays in initPlashkes, which queries DbWork for the 42 visible days and hands the
 * in-month days that have events to the tasks adapter. Cells are then created with bounds, colours
 * and the today highlight. onLayout sizes the grid from the background drawable and onDraw paints
 * the cells. Trackball input moves a focus position and reports focus and presses to the
 * OnCellTouchListener. setDbWork must be called before the first rebuild outside edit mode.
 */
package com.jalreza.android.schedule.views.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.MonthDisplayHelper;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.jalreza.android.schedule.Constants;
import com.jalreza.android.schedule.MainActivity;
import com.jalreza.android.schedule.data.CalendarEvent;
import com.jalreza.android.schedule.data.CompositeCalendarEvent;
import com.jalreza.android.schedule.data.DbWork;
import com.jalreza.android.schedule.data.Settings;
import com.jalreza.android.schedule.helpers.CompositeEventsUtils;
import com.jalreza.android.schedule.views.CalendarView;
import com.jalreza.android.schedule.views.TasksExpandableAdapter;
import com.jalreza.android.schedulelib.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Vector;

public class CalendarWidget extends ImageView {
	private static final String TAG = "CalendarView";
	private int color_2 = Color.BLACK;
	private int colorShadow = Color.TRANSPARENT;
	private int colorDisabled = 0xFF9E9E9E;
	private int colorDisabledShadow = Color.TRANSPARENT;
	private int colorToday = Color.BLACK;
	private int colorTodayShadow = Color.TRANSPARENT;
	/**
	 * These cell metrics are static, so every instance shares them. initCalendarView overwrites
	 * them from dimension resources and onLayout again from the background bounds. CELL_WIDTH is a
	 * float so that initCells can spread the fractional part of a column width across the columns.
	 */
	private static float CELL_WIDTH = 58.0f;
	private static int CELL_HEIGH = 53;
	
	private static int CELL_MARGIN_TOP = 92;
	private static int CELL_MARGIN_LEFT = 39;
	
	private static float CELL_TEXT_SIZE;
	
	private ScrollView mScrollView;
	
	private Paint mPaint = null;
	
	private Calendar mRightNow = null;
	
	MonthDisplayHelper mHelper;
	
	private Cell mToday = null;
	/**
	 * Rows are weeks and columns are weekdays in the order set by weekStartDay. Entries are filled
	 * only by initCells, and onDraw, drawGrid and goToDayTask read every entry.
	 */
	private Cell[][] mCells = new Cell[6][7];
	
	private OnCellTouchListener mOnCellTouchListener = null;
	
	Drawable mBackgroundNormal;
	Drawable mBackgroundDisabled;
	Drawable mBackgroundPressed;
	Drawable mBackgroundFocused;
	Drawable mBackgroundToday;
	Drawable mDecoration = null;
	
	private Context context;
	
	private DbWork dbWork;
	
	private boolean isMultipleSelectMode;
	
	private boolean bLargeScreen;
	
	private int populateMode;

	public void setScrollView(ScrollView mScrollView) {
		this.mScrollView = mScrollView;
	}

	public void setDbWork(DbWork dbWork) {
		this.dbWork = dbWork;
	}
	
	public void setIsMultipleSelectMode (boolean isMultiple){
		this.isMultipleSelectMode = isMultiple;
	}

	public void setAdapter(TasksExpandableAdapter mAdapter) {
		this.mAdapter = mAdapter;
	}

	private TasksExpandableAdapter mAdapter;
	
	/**
	 * Defaults to Sunday unless the stored setting exists; every MonthDisplayHelper is created
	 * with it, so it decides which weekday sits in column 0.
	 */
	private int weekStartDay = Calendar.SUNDAY;
	
	/**
	 * Month and year that plashkes was last computed for; initCells recomputes only when these
	 * differ from the helper's month and year.
	 */
	private int plashkesMonth;
	private int plashkesYear;
	
	/**
	 * Indexed [row][column][slot]: slot 0 counts the distinct categories found for that day and
	 * slots 1 to 6 hold their colours; each inner array is handed to the cell built at that
	 * position.
	 */
	private int[][][] plashkes;
	
	public CalendarWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		Settings settings = Settings.getInstance(context);
		if (settings.containsKey("week_start_day")) {
			weekStartDay = (Integer) settings.dict.get("week_start_day");
		}
		// Theme attributes are resolved through a MainActivity cast, so the layout editor takes
		// the large-screen look with fixed tablet drawables instead.
		if (isInEditMode()) {
			bLargeScreen = true;
		} else {
			bLargeScreen = MainActivity.is_large_screen;
		}
		if(bLargeScreen){
			if (isInEditMode()) {
				mDecoration = context.getResources().getDrawable(R.drawable.tablet_4_bg_calendar_date_pressed);
				mBackgroundNormal = context.getResources().getDrawable(R.drawable.tablet_4_bg_calendar_date);
				mBackgroundDisabled = context.getResources().getDrawable(R.drawable.tablet_4_bg_calendar_date_disabled);
				mBackgroundFocused = context.getResources().getDrawable(R.drawable.tablet_4_bg_calendar_date_active);
				mBackgroundToday = context.getResources().getDrawable(R.drawable.tablet_4_bg_calendar_date_active);
			}
			else {
				// Requires the hosting context to be a MainActivity, since each drawable id comes
				// from its getThemeAttribute.
				mDecoration = context.getResources().getDrawable(
						((MainActivity)context).getThemeAttribute(R.attr.bg_calendar_date_pressed));
				mBackgroundNormal = context.getResources().getDrawable(
						((MainActivity)context).getThemeAttribute(R.attr.bg_calendar_date));
				mBackgroundDisabled = context.getResources().getDrawable(
						((MainActivity)context).getThemeAttribute(R.attr.bg_calendar_date_disabled));
				mBackgroundFocused = context.getResources().getDrawable(
						((MainActivity)context).getThemeAttribute(R.attr.bg_calendar_date_active));
				mBackgroundToday = context.getResources().getDrawable(
						((MainActivity)context).getThemeAttribute(R.attr.bg_calendar_date_active));
			}
		}else{
			// Only this small-screen branch assigns mBackgroundPressed; on large screens it stays
			// null.
			mDecoration = context.getResources().getDrawable(R.drawable.calendar_cell_pressed);
			mBackgroundNormal = context.getResources().getDrawable(R.drawable.calendar_cell_normal);
			mBackgroundDisabled = context.getResources().getDrawable(R.drawable.calendar_cell_disabled);
			mBackgroundFocused = context.getResources().getDrawable(R.drawable.calendar_field_rollover);
			mBackgroundPressed = context.getResources().getDrawable(R.drawable.calendar_cell_pressed);
			mBackgroundToday = context.getResources().getDrawable(R.drawable.calendar_cell_today);
		}
		
		isMultipleSelectMode = false;
		
		// MonthDisplayHelper months run 0 to 11, so -1 guarantees the first initCells outside a
		// rotation queries events.
		plashkesMonth = -1;
		plashkesYear = -1;

		resetPopulateMode();
		// Runs after bLargeScreen and weekStartDay are set, because initCalendarView branches on
		// the first and builds the helper with the second.
		initCalendarView();
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
	}

	public CalendarWidget(Context context) {
		this(context, null);
		this.context = context;
	}

	public CalendarWidget(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		this.context = context;
	}
	
	public void setPopulateMode(int newPopulateMode) {
		this.populateMode = newPopulateMode;
	}
	
	public void resetPopulateMode() {
		setPopulateMode(0);
	}
	
	/**
	 * Walks only in-month cells in row-major order, so selectedDays[k] belongs to day k+1; the
	 * array needs at least as many entries as the month has days.
	 */
	public void setCheckedCells(boolean[] selectedDays) {
		if (mCells != null) {
			int index = 0;
			for (int i = 0; i < 6; i++) {
				for (int j = 0; j < 7; j++) {
					if (mHelper.isWithinCurrentMonth(i, j)) {
						mCells[i][j].setSelected(selectedDays[index]);
						index++;
					}
				}
			}
		}
	}
	
	/**
	 * Always 31 slots; days past the month's length stay false, e.g. slots 28 to 30 in a 28-day
	 * month.
	 */
	public boolean[] getCheckedCells() {
		boolean[] selectedDays = new boolean[31];
		int index = 0;
		if (mCells == null) {
			return null;
		} else {
			for (int i = 0; i < 6; i++) {
				for (int j = 0; j < 7; j++) {
					if (mHelper.isWithinCurrentMonth(i, j)) {
						selectedDays[index] = mCells[i][j].isChecked();
						index++;
					}
				}
			}
			return selectedDays;

		}
	}
	
	public class BlueCell extends Cell {
		public BlueCell(int dayOfMon, Rect rect, float textSize, Drawable background, Drawable decoration, int mPlashkes[]) {
			super(dayOfMon, rect, textSize, background, decoration, CalendarWidget.this.mBackgroundFocused, mPlashkes);
			mPaint.setColor(Color.BLUE);
		}
	}
	
	public class BlackCell extends Cell {
		/**
		 * Shares the widget's paint and passes the focused drawable as the cell's extra
		 * background.
		 */
		public BlackCell(Paint paint, int dayOfMon, Rect rect, float textSize, Drawable background, Drawable decoration, int mPlashkes[]) {
			super(paint, dayOfMon, rect, textSize, background, decoration, CalendarWidget.this.mBackgroundFocused, mPlashkes, false);
		}
	}
	
	public class GrayCell extends Cell {
		public GrayCell(Paint paint, int dayOfMon, Rect rect, float textSize, Drawable background, Drawable decoration, int mPlashkes[]) {
			super(paint, dayOfMon, rect, textSize, background, decoration, CalendarWidget.this.mBackgroundFocused, mPlashkes, false);
			mPaint.setColor(0xFF9E9E9E);
		}
	}
	
	/**
	 * onFocus is raised when the trackball moves the focus position; onTouch is raised by a
	 * trackball press on the focused cell and by goToDayTask hits.
	 */
	public interface OnCellTouchListener {
		public abstract void onTouch(Cell cell);
		public abstract void onFocus(Cell cell);
	}
	
	private void initCalendarView() {
		mRightNow = Calendar.getInstance();

		Resources resources = getResources();
		
		// Dimensions are truncated to whole pixels here; only the text size keeps its fraction.
		CELL_WIDTH = (int) resources.getDimension(R.dimen.cell_width);
		CELL_HEIGH = (int) resources.getDimension(R.dimen.cell_heigh);
		CELL_MARGIN_TOP = (int) resources.getDimension(R.dimen.cell_margin_top);
		CELL_MARGIN_LEFT = (int) resources.getDimension(R.dimen.cell_margin_left);
		CELL_TEXT_SIZE  = resources.getDimension(R.dimen.cell_text_size);

		if(bLargeScreen){
			// Indices 2 and 4, and 3 and 5, read the same attributes, so on large screens the
			// today colours equal the normal cell colours from the theme.
			TypedArray ta = getContext().getTheme().obtainStyledAttributes(
					new int[]{
							R.attr.calendar_cell_disabled_color,
							R.attr.calendar_cell_disabled_shadow,
							R.attr.calendar_cell_color,
							R.attr.calendar_cell_shadow,
							R.attr.calendar_cell_color,
							R.attr.calendar_cell_shadow,
							R.attr.calendar_cell_font_size}
			);
			
			colorDisabled = ta.getColor(0, colorDisabled);
			colorDisabledShadow = ta.getColor(1, colorDisabledShadow);
			color_2 = ta.getColor(2, color_2);
			colorShadow = ta.getColor(3, colorShadow);
			colorToday = ta.getColor(4, colorToday);
			colorTodayShadow = ta.getColor(5, colorTodayShadow);
			CELL_TEXT_SIZE = ta.getDimension(6, CELL_TEXT_SIZE);
			ta.recycle();
			
			// The paint is created only on large screens; small-screen cells receive the field as
			// it stands.
			mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
			
		if (!isInEditMode()) {
			mPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(),"fonts/MyriadPro_Regular.otf"));
		}
		
		mPaint.setTextSize(CELL_TEXT_SIZE);
		}
		else{
			colorDisabled = context.getResources().getColor(R.color.calendar_view_disabled_cell);
			colorDisabledShadow = context.getResources().getColor(R.color.calendar_view_disabled_cell_shadow);
			color_2 = context.getResources().getColor(R.color.calendar_view_cell);
			colorShadow = context.getResources().getColor(R.color.calendar_view_cell_shadow);
		}

		// FIT_XY stretches the image over the whole view, and onLayout later divides the
		// drawable's bounds into the 7 by 6 grid.
		setImageResource(R.drawable.calendar_background);
		setScaleType(ScaleType.FIT_XY);

		mHelper = new MonthDisplayHelper(mRightNow.get(Calendar.YEAR), mRightNow.get(Calendar.MONTH), weekStartDay);
	}

	/**
	 * Calculates the string used as calendar day name: day, month name and year.
	 */
	public String formatDateString(Context context, int day, int month, int year) {
		// Produces "day monthName year", the same shape as the labels built in initPlashkes and
		// reloadData.
		String mText = String.format("%d %s %d", day, MonthConstants.getMonthName(context, month), year);
		return mText;
	}
	
	@SuppressWarnings("unchecked")
	private void initPlashkes(CalendarDay[][] tmp, boolean bInvalidate) {
		
		// Reallocated on every call so all counts start at zero.
		plashkes = new int[6][7][7];
		
		long startTime = System.currentTimeMillis();
		
		int currCurrentMonth = getYear();
		int currCurrentMonthMonth = getMonth();
		int firstDay = tmp[0][0].day;
		// When the grid opens with trailing days of the previous month, the query starts in that
		// month. January (0) wraps to December (11) of the year before, e.g. month 0 with first
		// cell day 29 gives month 11, year minus 1, day 29.
		if(!tmp[0][0].thisMonth){
			currCurrentMonthMonth--;
			if(currCurrentMonthMonth < 0){
				currCurrentMonthMonth = 11;
				currCurrentMonth--;
			}
		}
		HashMap<Integer, Integer> colors;
		int defaultColor = Constants.CALENDARS_CATEGORY_COLOR;
		colors = dbWork.getColorsForCategories();
		
		// Local midnight of the first visible cell; adding 42 days spans the six visible weeks.
		GregorianCalendar calendar = new GregorianCalendar(
				currCurrentMonth, 
				currCurrentMonthMonth, 
				firstDay, 
				0, 
				0);
		
		Date startdate = calendar.getTime();
		calendar.add(Calendar.DAY_OF_MONTH, 42);
		Date enddate = calendar.getTime();
		
		Vector<String> filteredDates = new Vector<String>();
		Vector<Vector<? extends Object>> filteredEvents = new Vector<Vector<? extends Object>>();
		
		// The per-day arrays are read at indexes 0 to 41 in grid order, so index i maps to row i/7
		// and column i%7, e.g. i=15 is row 2, column 1.
		Vector<CalendarEvent>[] events = dbWork.getPlannedTasks(startdate, enddate);
		Vector<CompositeCalendarEvent>[] compositeEvents = new Vector[events.length];
		if(bLargeScreen){
			// Large screens merge each day's planned tasks with its actual tasks into composite
			// events, and those composite lists drive both the colours and the adapter data.
			CompositeEventsUtils compositeUtils = new CompositeEventsUtils();
			Vector<CalendarEvent>[] actualEvents = dbWork.getTasksByDays(startdate, enddate, false, false);
					
			for(int i = compositeEvents.length-1; i>=0; --i){
				compositeEvents[i] = compositeUtils.createCompositeEvent(events[i], actualEvents[i]);
			}
		}
		
		int i = getMonth();
		int k = getYear();

		// Suffix " monthName year"; prefixing a day number yields labels like formatDateString's.
		String newDate = String.format(" %s %d", MonthConstants.getMonthName(context, i), k);
		if(!bLargeScreen){
			for (i = 0; i < 42; ++i) {
				Vector<CalendarEvent> vector = events[i];
				if (vector.size() > 0) {
					
					String newDateFilter = newDate;
					CalendarDay mDay = tmp[i/7][i%7];
					final int day = mDay.day;
					// days of other months with events get no marks
					if (!mDay.thisMonth) {
						continue;
					}
					final String dateSelected = day + newDateFilter;
					filteredDates.add(dateSelected);
					filteredEvents.add(vector);
				}
				// Records each category once per day: the count in slot 0 rises first and the
				// colour goes into the slot it names, so categories 3, 3, 7 give count 2 with
				// colours in slots 1 and 2. Categories without a stored colour get the default
				// colour. Collection stops once six categories are found.
				int k1 = 0;
				final int l1 = vector.size();
				Vector<Integer> usedCats = new Vector<Integer>();
				while (k1 < l1) {
					CalendarEvent event = (CalendarEvent)vector.elementAt(k1);
					if(!usedCats.contains(event.getCategoryId())){
						usedCats.add(event.getCategoryId());
						plashkes[i/7][i%7][0] += 1;
						int[] integers = plashkes[i/7][i%7];
						integers[ plashkes[i/7][i%7][0]] = 
								colors.containsKey(event.getCategoryId())?colors.get(event.getCategoryId()):defaultColor ;
						if(plashkes[i/7][i%7][0] >= 6){
							break;
						}
					}
					++k1;
				}
			}
		}else{
			for (i = 0; i < 42; ++i) {
				Vector<CompositeCalendarEvent> vector = compositeEvents[i];
				if (vector.size() > 0) {
					
					String newDateFilter = newDate;
					CalendarDay mDay = tmp[i/7][i%7];
					final int day = mDay.day;
					if (!mDay.thisMonth) {
						continue;
					}
					final String dateSelected = day + newDateFilter;
					filteredDates.add(dateSelected);
					filteredEvents.add(vector);
				}
				// Same colour collection as above, over the composite events of each day.
				int k1 = 0;
				final int l1 = vector.size();
				Vector<Integer> usedCats = new Vector<Integer>();
				while (k1 < l1) {
					CompositeCalendarEvent event = (CompositeCalendarEvent)vector.elementAt(k1);
					if(!usedCats.contains(event.getCategoryId())){
						usedCats.add(event.getCategoryId());
						plashkes[i/7][i%7][0] += 1;
						int[] integers = plashkes[i/7][i%7];
						integers[ plashkes[i/7][i%7][0]] = 
								colors.containsKey(event.getCategoryId())?colors.get(event.getCategoryId()):defaultColor ;
						if(plashkes[i/7][i%7][0] >= 6){
							break;
						}
					}
					++k1;
				}
			}
		}
		
		// The adapter gets only in-month days with events, in grid order. populateMode is passed
		// once and reset to 0, so setPopulateMode affects only the next load; without an adapter
		// the mode is kept.
		if(mAdapter != null){
			mAdapter.setData(filteredDates, filteredEvents, populateMode, bLargeScreen);
			mAdapter.setDataToFilter(filteredDates, filteredEvents);
			
			if(bInvalidate) {
				mAdapter.notifyDataSetChanged();
			}
			
			resetPopulateMode();
		}
			
		// Prints how long the query and colour collection took.
		System.out.println("TIME for plashkes: " + (System.currentTimeMillis() - startTime));
	}
	
	private void initCells() {
		initCells(true);
	}
	
	private void initCells (boolean bInvalidate) {
		CalendarDay tmp[][] = new CalendarDay[6][7];
		// fill in the days shown in the grid
		for (int i = 0; i < tmp.length; i++) {
			// Rows include leading and trailing day numbers from neighbouring months;
			// isWithinCurrentMonth tells them apart.
			int[] n = mHelper.getDigitsForRow(i);
			for (int j = 0; j < n.length; j++) {
				if (mHelper.isWithinCurrentMonth(i, j)) {
					tmp[i][j] = new CalendarDay(n[j], true);
				} else { 
					tmp[i][j] = new CalendarDay(n[j]);
				}
			}
		}

		// The layout editor gets empty colour arrays and no database access.
		if (isInEditMode()) {
			plashkes = new int[6][7][7];
		} else {
			// After rotation, arrays already held are stamped with the current month, so the check
			// below skips the event query.
			if (CalendarView.bAfterRotate) {
				if (plashkes != null) {
					plashkesMonth = getMonth();
					plashkesYear = getYear();
				}
			}

			if (plashkesMonth != getMonth() || plashkesYear != getYear()) {
				initPlashkes(tmp, bInvalidate);
				plashkesMonth = getMonth();
				plashkesYear = getYear();
			}
		}
		
		Calendar today = Calendar.getInstance();
		
		// Stays 0 unless the current month is shown, and no cell holds day 0, so no today
		// highlight appears in other months.
		int todayDay = 0;
		
		mToday = null;
		
		if (mHelper.getYear() == today.get(Calendar.YEAR) && 
				mHelper.getMonth() == today.get(Calendar.MONTH)) {
			todayDay = today.get(Calendar.DAY_OF_MONTH);
		}
				
		Rect Bound = new Rect(CELL_MARGIN_LEFT, CELL_MARGIN_TOP, (int)CELL_WIDTH + CELL_MARGIN_LEFT, CELL_HEIGH + CELL_MARGIN_TOP);
		// Columns get the truncated width plus one pixel whenever the accumulated fraction exceeds
		// 1. For CELL_WIDTH 100.5 the widths are 100, 100, 101, 100, 101, 100, 101, which adds up
		// to 703 of 703.5 pixels.
		int BASE_WIDTH = (int)CELL_WIDTH;
		float dX = CELL_WIDTH - BASE_WIDTH;
		float dXHandled = 0;
		int cellWidthes[] = new int[]{BASE_WIDTH, BASE_WIDTH, BASE_WIDTH, BASE_WIDTH, BASE_WIDTH, BASE_WIDTH, BASE_WIDTH};
		for(int i = 0; i < 7; ++i){
			dXHandled += dX;
			if(dXHandled > 1){
				cellWidthes[i]++;
				dXHandled--;
			}
		}
		for (int i = 0; i < mCells.length; i++) {
			for (int j = 0; j < mCells[i].length; j++) {
				int cellWidth = cellWidthes[j];

				Bound.right = Bound.left + cellWidth;
				
				// In-month cells use the normal background and colours; neighbouring-month cells
				// use the disabled ones.
				if (tmp[i][j].thisMonth) {
					if (j == 0 || j == 6) {
						mCells[i][j] = new BlackCell(mPaint, tmp[i][j].day, new Rect(Bound), CELL_TEXT_SIZE, mBackgroundNormal, mDecoration, plashkes[i][j]);
					} else {
						mCells[i][j] = new BlackCell(mPaint,tmp[i][j].day, new Rect(Bound), CELL_TEXT_SIZE, mBackgroundNormal, mDecoration, plashkes[i][j]);
					}

					mCells[i][j].setColors(color_2, colorShadow);
				} else {
					mCells[i][j] = new GrayCell(mPaint, tmp[i][j].day, new Rect(Bound), CELL_TEXT_SIZE, mBackgroundDisabled, mDecoration, plashkes[i][j]);
					mCells[i][j].setColors(colorDisabled, colorDisabledShadow);
				}
				
				// Moves the bound right by this column's own width, so the columns stay flush.
				Bound.offset(cellWidth, 0);
				
				// The today highlight is left off in multi-select mode; the decoration drawable is
				// sized to the today cell, and large screens draw its text white.
				if(!isMultipleSelectMode) {
					if (tmp[i][j].day == todayDay && tmp[i][j].thisMonth) {
						mToday = mCells[i][j];
						mToday.setBackground(mBackgroundToday);
						mToday.setColors(colorToday, colorTodayShadow);
						mDecoration.setBounds(mToday.getBound());
						if(bLargeScreen){
							mToday.setColor(0xFFFFFFFF);
						}
					}
				}
			}
			
			// Starts the next row one cell height down, back at the left margin with the base
			// width.
			Bound.offset(0, CELL_HEIGH);
			Bound.left = CELL_MARGIN_LEFT;
			Bound.right = CELL_MARGIN_LEFT + (int)CELL_WIDTH;
		}
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Cell size comes from the background drawable, e.g. 700 by 600 gives 100 by 100. Height
		// uses integer division, so a 605-pixel height still gives 100. Margins become zero so the
		// grid covers the image.
		Rect backgroundRect = getDrawable().getBounds();
		CELL_WIDTH = backgroundRect.width() / 7.0f;
		CELL_HEIGH = backgroundRect.height() / 6;
		CELL_MARGIN_TOP = 0;
		CELL_MARGIN_LEFT = 0;
		// When CalendarView.bAfterRotate is set, the cells are not rebuilt here.
		if (!CalendarView.bAfterRotate) {
			initCells();
		}
		super.onLayout(changed, left, top, right, bottom);
	}
	
	public int[][][] getPlashkes() {
		return plashkes;
	}

	public void setPlashkes(int[][][] plashkes) {
		this.plashkes = plashkes;
	}

	/**
	 * Only mRightNow changes; the shown month still comes from mHelper, which initCells rebuilds
	 * as it was.
	 */
	public void setTimeInMillis(long millisecond) {
		mRightNow.setTimeInMillis(millisecond);
		initCells();
		invalidate();
	}
	
	public void setYearAndMonth(int year, int month) {
		setYearAndMonth(year, month, true);
	}
	
	/**
	 * With false, only the helper is replaced; cells, colours and adapter data keep the old month
	 * until a later rebuild such as onLayout.
	 */
	public void setYearAndMonth(int year, int month, boolean initCellsAndInvalidate) {
		mHelper = new MonthDisplayHelper(year, month, weekStartDay);
		
		if (initCellsAndInvalidate) {
			initCells();
			invalidate();
		}
	}
	
	public int getYear() {
		return mHelper.getYear();
	}
	
	public int getMonth() {
		return mHelper.getMonth();
	}
	
	/**
	 * Trackball focus as [column, row]; -1 means no focus yet, and month changes clear it.
	 */
	int pos[] = new int[]{-1, -1};
	
	/**
	 * With false, the cells are rebuilt but the adapter is not notified and no redraw is
	 * requested.
	 */
	public void nextMonth(boolean bInvalidate) {
		pos[0] = -1;
		pos[1] = -1;
		
		mHelper.nextMonth();
		initCells(bInvalidate);
		if (bInvalidate) {
			invalidate();
		}
	}
	
	public void previousMonth(boolean bInvalidate) {
		pos[0] = -1;
		pos[1] = -1;
		
		mHelper.previousMonth();
		initCells(bInvalidate);
		if (bInvalidate) {
			invalidate();
		}
	}
	
	public void nextMonth() {
		nextMonth(true);
	}
	
	public void previousMonth() {
		previousMonth(true);
	}
	
	public boolean firstDay(int day) {
		return day == 1 ? true : false;
	}
	
	public boolean lastDay(int day) {
		return mHelper.getNumberOfDaysInMonth() == day ? true : false; 
	}
	
	public void goToday() {
		Calendar today = Calendar.getInstance();
		mHelper = new MonthDisplayHelper(today.get(Calendar.YEAR), today.get(Calendar.MONTH), weekStartDay);
		initCells();
		invalidate();
	}
	
	/**
	 * Returns the widget's own Calendar instance, so a caller's changes to it are seen by the
	 * widget.
	 */
	public Calendar getDate() {
		return mRightNow;
	}
	
	/**
	 * Every cell whose bounds contain the point is passed to onTouch; nothing happens without a
	 * listener.
	 */
	public void goToDayTask(int x, int y) {
		if (mOnCellTouchListener != null) {
			for (Cell[] cells : mCells) {
				for (Cell cell : cells) {
					if (cell.hitTest(x, y)) {
						mOnCellTouchListener.onTouch(cell);
					}
				}
			}
		}
	}
	
	/**
	 * Trackball movement accumulates across events; a step is taken only once either axis reaches
	 * 0.5, and then both totals reset.
	 */
	float deltaX = 0;
	float deltaY = 0;
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		boolean result = true;
		if (mOnCellTouchListener != null) {
			String meta = "";
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				
				float x = event.getX();
				float y = event.getY();

				deltaX += x;
				deltaY += y;

				if (Math.abs(deltaX) < 0.5 && Math.abs(deltaY) < 0.5)
					return result;
				
				deltaX = 0;
				deltaY = 0;
				
				int sizex = mCells[0].length - 1;
				int sizey = mCells.length - 1;

				// The first qualifying move just focuses the top-left cell. Later moves step by
				// one column if this event's x is non-zero, otherwise by one row.
				if (pos[0] == -1) {
					pos[0] = 0;
					pos[1] = 0;
				} else {
					if(x != 0)
						pos[0] += x > 0? 1 : -1;
					else
						pos[1] += y > 0? 1 : -1;
				}
				
				// Stepping left off column 0 wraps to the last column of the row above, e.g. (-1,
				// 2) becomes (6, 1). Stepping right off the last column wraps to the next row's
				// first column, except on the last row, where it clamps.
				if (pos[0] < 0 && pos[1] > 0) {
					pos[0] = sizex;
					pos[1]--;
				} else if (pos[0] < 0) {
					pos[0] = 0; 
				} else if (pos[0] > sizex && pos[1] < sizey) {
					pos[0] = 0;
					pos[1]++;
				} else if (pos[0] > sizex) {
					pos[0] = sizex;
				}
				
				// Moving above the top row returns focus to the view above, and returning false
				// leaves the event unconsumed.
				if (pos[1] < 0) {
					pos[1] = 0;
					requestFocus(FOCUS_UP);
					return false;
				} else if (pos[1] > sizey) {
					pos[1] = sizey;
				}
				
				meta = "pos[0]=" + pos[0] + " pos[1]=" + pos[1];

				mOnCellTouchListener.onFocus(mCells[pos[1]][pos[0]]);
				
				// Scrolls the enclosing ScrollView so the focused row's top edge is at the top.
				int scrollY = CELL_HEIGH * pos[1];
				if(mScrollView != null) {
					mScrollView.smoothScrollTo(0, scrollY);
				}
				
			}
			else if (event.getAction () == MotionEvent.ACTION_DOWN)
			{
				meta = "ACTION_DOWN";
				// A press activates the focused cell only after a move has set a focus position.
				if (pos[0] >= 0 && pos[1] >= 0) {
					mOnCellTouchListener.onTouch (mCells[pos[1]][pos[0]]);
				}
			}
			Log.i("onTrackballEvent", meta);
		}
		return result;
	}

	public void setOnCellTouchListener(OnCellTouchListener p) {
		mOnCellTouchListener = p;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The super call draws the stretched background image first, so the cells paint over it;
		// small screens then add grid lines.
		super.onDraw(canvas);
		for (Cell[] cells : mCells) {
			for (Cell cell : cells) {
				cell.draw(canvas);
			}
		}
		if(!bLargeScreen){
			drawGrid(canvas);
		}
	}
	
	/**
	 * Draws white 1-pixel lines under rows 0 to 4 and right of columns 0 to 5, so only inner
	 * borders appear; this local paint hides the field.
	 */
	private void drawGrid(Canvas canvas) {
		Paint mPaint = new Paint();
		mPaint.setColor(Color.WHITE);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(1);
		Path p = new Path();
		for (int i = 0; i < 5; i++) {
			addHorizontalLine(mCells[i][0], mCells[i][6], p);
		}
		for (int i = 0; i < 6; i++) {
			addVerticalLine(mCells[0][i], mCells[5][i], p);
		}
		canvas.drawPath(p, mPaint);
	}

	private void addHorizontalLine(Cell startCell, Cell endCell, Path p) {
		Rect startBounds = startCell.getBound();
		Rect endBounds = endCell.getBound();
		p.moveTo(startBounds.left, startBounds.bottom);
		p.lineTo(endBounds.right, endBounds.bottom);
	}
	
	private void addVerticalLine(Cell startCell, Cell endCell, Path p) {
		Rect startBounds = startCell.getBound();
		Rect endBounds = endCell.getBound();
		p.moveTo(startBounds.right, startBounds.top);
		p.lineTo(endBounds.right, endBounds.bottom);
	}
	
	/**
	 * Sizes the today background to the given cell before assigning it, then keeps that cell as
	 * mToday.
	 */
	public void setToday(Cell cell) {
		mToday = cell;
		mBackgroundToday.setBounds(mToday.getBound());
		mToday.setBackground(mBackgroundToday);		
	}
	
	public void selectCell(Cell cell) {
		if(bLargeScreen){
			cell.toggleSelected();
		}else{
			cell.toggleSelected();
		}
	}
	
	@SuppressWarnings("unchecked")
	public void reloadData() {
		// Repeats the grid, date range and queries of initPlashkes but only refreshes the adapter:
		// colour arrays and cells stay unchanged and notifyDataSetChanged is not called.
		CalendarDay tmp[][] = new CalendarDay[6][7];
		
		for (int i = 0; i < tmp.length; i++) {
			int[] n = mHelper.getDigitsForRow(i);
			for (int j = 0; j < n.length; j++) {
				if (mHelper.isWithinCurrentMonth(i, j)) {
					tmp[i][j] = new CalendarDay(n[j], true);
				} else { 
					tmp[i][j] = new CalendarDay(n[j]);
				}
			}
		}
		
		int currCurrentMonth = getYear();
		int currCurrentMonthMonth = getMonth();
		int firstDay = tmp[0][0].day;
		if(!tmp[0][0].thisMonth){
			currCurrentMonthMonth--;
			if(currCurrentMonthMonth < 0){
				currCurrentMonthMonth = 11;
				currCurrentMonth--;
			}
		}
		GregorianCalendar calendar = new GregorianCalendar(
				currCurrentMonth, 
				currCurrentMonthMonth, 
				firstDay, 
				0, 
				0);
		Date startdate = calendar.getTime();
		calendar.add(Calendar.DAY_OF_MONTH, 42);
		Date enddate = calendar.getTime();
		
		Vector<String> filteredDates = new Vector<String>();
		Vector<Vector<? extends Object>> filteredEvents = new Vector<Vector<? extends Object>>();
		
		Vector<CalendarEvent>[] events = dbWork.getPlannedTasks(startdate, enddate);
		Vector<CompositeCalendarEvent>[] compositeEvents = new Vector[events.length];
		if(bLargeScreen){
			CompositeEventsUtils compositeUtils = new CompositeEventsUtils();
			Vector<CalendarEvent>[] actualEvents = dbWork.getTasksByDays(startdate, enddate, false, false);
					
			for(int i = compositeEvents.length-1; i>=0; --i){
				compositeEvents[i] = compositeUtils.createCompositeEvent(events[i], actualEvents[i]);
			}
		}
		
		int i = getMonth();
		int k = getYear();
		String newDate = String.format(" %s %d", MonthConstants.getMonthName(context, i), k);

		if(!bLargeScreen){
			for (i = 0; i < 42; ++i) {
				Vector<CalendarEvent> vector = events[i];
				if (vector.size() > 0) {
					String newDateFilter = newDate;
					CalendarDay mDay = tmp[i/7][i%7];
					final int day = mDay.day;
					// Only in-month days with events become adapter entries.
					if (mDay.thisMonth) {
						final String dateSelected = day + newDateFilter;
						filteredDates.add(dateSelected);
						filteredEvents.add(vector);
					}
				}
			}
		}else{
			for (i = 0; i < 42; ++i) {
				Vector<CompositeCalendarEvent> vector = compositeEvents[i];
				if (vector.size() > 0) {
					String newDateFilter = newDate;
					CalendarDay mDay = tmp[i/7][i%7];
					final int day = mDay.day;
					if (mDay.thisMonth) {
						final String dateSelected = day + newDateFilter;
						filteredDates.add(dateSelected);
						filteredEvents.add(vector);
					}
				}
			}
		}
		
		if(mAdapter != null){
			mAdapter.setData(filteredDates, filteredEvents, populateMode, bLargeScreen);
			mAdapter.setDataToFilter(filteredDates, filteredEvents);
			
			resetPopulateMode();
		}
			
	}

	/**
	 * One visible grid slot: its day number and whether it belongs to the displayed month; the
	 * one-argument constructor marks a neighbouring-month day.
	 */
	class CalendarDay {
		public int day;
		public boolean thisMonth;
		
		public CalendarDay(int d, boolean b) {
			day = d;
			thisMonth = b;
		}
		
		public CalendarDay(int d) {
			this(d, false);
		}
	}
}
