/*
 * Shows how the time in a chosen period splits across categories, as a pie chart or as bars, with
 * a list of categories and their durations beneath. The constructor and updateLayout inflate the
 * layout, bind views in setupViews and call setMode, which runs setModePartData and then
 * setModePartView. setModePartData fetches events through getEventsDataForChart, drops invalid
 * ones and merges each category into one entry. setModePartView builds the list adapters, the bar
 * items and the ChartsWidget pie from the fields the data step filled. On large screens
 * setActualChartsDiagram must run first, because the view step pairs planned events with the
 * actual events it leaves in actEvents. Swipes move currentPosition and refresh; filter and mode
 * changes are saved in Settings and then the layout is rebuilt.
 */
package com.jalreza.android.schedule.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalreza.android.schedule.Constants;
import com.jalreza.android.schedule.MainActivity;
import com.jalreza.android.schedule.charts.ChartBarItem;
import com.jalreza.android.schedule.charts.ChartsBarListAdapter;
import com.jalreza.android.schedule.charts.ChartsTabletBarListAdapter;
import com.jalreza.android.schedule.charts.ChartsWidget;
import com.jalreza.android.schedule.data.CalendarEvent;
import com.jalreza.android.schedule.data.Category;
import com.jalreza.android.schedule.data.CompositeCalendarEvent;
import com.jalreza.android.schedule.data.DbWork;
import com.jalreza.android.schedule.data.Settings;
import com.jalreza.android.schedule.helpers.DateRangeDialog;
import com.jalreza.android.schedule.helpers.ListViewInScrollViewUtility;
import com.jalreza.android.schedule.helpers.TabletDateRangeDialog;
import com.jalreza.android.schedule.views.calendar.DayOfWeekConstants;
import com.jalreza.android.schedule.views.calendar.MonthConstants;
import com.jalreza.android.schedulelib.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;

public class ChartsView extends MiddleViewTemplate{
	/**
	 * Used by openNextDay: the outgoing slide speeds up and the incoming slide slows down, so the
	 * content leaves quickly and settles gently.
	 */
	Interpolator decelerate = new DecelerateInterpolator();
	Interpolator accelerate = new AccelerateInterpolator();
	
	private TextView noContent;
	
	private View mainContent;
		
	/**
	 * The displayed list. After setModePartData it holds one merged entry per category, in the
	 * same order as eventsColors, eventsNames and eventsPercents.
	 */
	private ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();
	/**
	 * Actual events merged per category, filled by setActualChartsDiagram on large screens;
	 * getListForTablet pairs them with planEvents, and setModePartView reads them for the empty
	 * check and the actual total.
	 */
	private ArrayList<CalendarEvent> actEvents = new ArrayList<CalendarEvent>();
	/**
	 * Planned events of the period, replaced in getEventsDataForChart mode 0 by the very list that
	 * method returns, so the merging in setModePartData also changes the objects and list held
	 * here.
	 */
	private ArrayList<CalendarEvent> planEvents = new ArrayList<CalendarEvent>();
	
	/**
	 * These three lists are index-aligned with events; ChartsListAdapter reads them by row
	 * position, so they must be rebuilt whenever events changes.
	 */
	private ArrayList<Integer> eventsColors = new ArrayList<Integer>();
	private ArrayList<String> eventsNames = new ArrayList<String>();
	private ArrayList<Integer> eventsPercents = new ArrayList<Integer>();
	/**
	 * Planned/actual pairs for the tablet table and bars; built by getListForTablet and shrunk by
	 * groupSameCategoryEvents, and assigned only on large screens.
	 */
	private ArrayList<CompositeCalendarEvent> allEvents;
	int yScrollPos = 0;
	/**
	 * Category lookup by id. Events whose category id is not a key are given id -1, and the color
	 * and name helpers fall back to defaults for them.
	 */
	private HashMap<Integer, Category> categories;
	
    private DbWork db;
	
	private LayoutInflater inflater;
	
	/**
	 * The base date. The shown period is this date moved by currentPosition days, weeks, months or
	 * custom ranges, depending on settingChartsCoverage.
	 */
	private Calendar calendar; //date to show from
	/**
	 * Both captions are written as a side effect of getEventsDataForChart: dateText for the phone
	 * header, tabletDateText for the tablet top panel label.
	 */
	String dateText = "";
	String tabletDateText ="";
	
	private TextView tvDate, tvPlannedTotal, tvActualTotal; 
	private LinearLayout chartsLayout, chartsLayoutActualTab;
	private ListView lvEvents, lvDiagramm;
	private LinearLayout linearLayoutAnimContent, llNoData, llContent;
	private ChartsWidget cwChart;

	/**
	 * The chart mode is stored in Settings under "charts_mode" as one of these two values.
	 */
	private final int CHART_MODE_PIE = 0;
	private final int CHART_MODE_BAR = 1;
    private int chartsMode = CHART_MODE_PIE;
	/**
	 * Chart size in pixels, recomputed by setChartScale from the screen size before each
	 * ChartsWidget is created.
	 */
	private int charts_size = 360;
	
	private ChartsBarListAdapter chartsBarAdapter;
	private ChartsTabletBarListAdapter chartsTabletBarAdapter; 
    
    //for save current date
    private Integer dayToSave = null, monthToSave = null, yearToSave = null;
    //for save touched color
    private Integer touchedColor = null;
    
    /**
     * Category id of the tapped list row; it goes to screen 22 in saved state under
     * CHARTS_KEY_CATEGORY. A value of -1 does not open that screen.
     */
    private int categoryListId = -1;	
	
	private View.OnTouchListener gestureListener;
	
	/**
	 * Signed number of periods away from calendar: a right-to-left swipe adds 1, a left-to-right
	 * swipe subtracts 1, and going to today resets it to 0.
	 */
	private int currentPosition = 0;
	
	/**
	 * 0 = day, 1 = week, 2 = month, 3 = custom range; stored in Settings under "charts_coverage".
	 */
	private int settingChartsCoverage;
	
	
	
	/**
	 * The order matters: the layout must be added before setupViews looks its views up through the
	 * activity, and calendar, chartsMode, settingChartsCoverage and db must be set before setMode
	 * fetches data.
	 */
	public ChartsView(MainActivity mActivity, HashMap<String, Object> bundle) {
		super(mActivity, 2, 0);
		
		inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// The previous middle content is cleared before the phone or tablet charts layout, picked
		// by getLayoutID, is added.
		mActivity.getLayoutMiddle().removeAllViews();
		
		mainContent = inflater.inflate(MainActivity.getLayoutID(R.layout.charts, R.layout.tablet_charts), null);
		mActivity.getLayoutMiddle().addView(mainContent, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		// These fixed values can still be replaced just below by restoreState when a bundle is
		// passed.
		screen = 2;
		mode = 0;
		
		categories = mActivity.getDB().getAllCategories();
		
		if(bundle != null)
			restoreState(bundle);
		
		//get date to show from
		final Settings settings = Settings.getInstance(mActivity);
		// current_date is stored as a GregorianCalendar object, so it is cast back; without it the
		// period is built around now.
		if(settings.containsKey("current_date")){
			calendar = (GregorianCalendar) settings.getObject("current_date");
		} else
			calendar = Calendar.getInstance();
		
		// A missing key is written back with the default, so later reads, for example in
		// updateLayout, always find one.
		if(settings.containsKey("charts_mode")){
			chartsMode = (Integer) settings.dict.get("charts_mode");
		} else {
			chartsMode = CHART_MODE_PIE;
			settings.dict.put("charts_mode", chartsMode);
			settings.save();
		}
		
		if(settings.containsKey("charts_coverage")){
			settingChartsCoverage = (Integer) settings.dict.get("charts_coverage");
		} else {
			settingChartsCoverage = 0;
			settings.dict.put("charts_coverage", 0);
			settings.save();
		}

		db = mActivity.getDB();
		
		// On large screens the top panel is set up and the actual pie is built before setMode, so
		// actEvents is ready when the view step uses it.
		setupViews();
		if(MainActivity.is_large_screen)
		{
			layoutTopPanel();
			setupTopPanel();
			setActualChartsDiagram();
		}
		setMode(mode);
	}
	
	/**
	 * Rebuilds the whole screen on a fresh inflation; called after date, mode and coverage
	 * changes. The top panel is not set up again here.
	 */
	public void updateLayout()
	{
		Settings settings = Settings.getInstance(mActivity);
		// On phones the coverage is read again from Settings, since the phone filter path stores
		// it there; on tablets the field already holds the current value.
		if(!MainActivity.is_large_screen)
		{
			if(settings.containsKey("charts_coverage")){
				settingChartsCoverage = (Integer) settings.dict.get("charts_coverage");
			} else {
				settingChartsCoverage = 0;
				settings.dict.put("charts_coverage", 0);
				settings.save();
			}	
		}
		
		mActivity.getLayoutMiddle().removeAllViews();
		
		mainContent = inflater.inflate(MainActivity.getLayoutID(R.layout.charts, R.layout.tablet_charts), null);
		mActivity.getLayoutMiddle().addView(mainContent, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		// setupViews must run again because the old view references point into the layout that was
		// just removed.
		setupViews();
		if(MainActivity.is_large_screen)
			setActualChartsDiagram();
		setMode(mode);
	}
	
	/**
	 * Binds every view field from the layout currently inflated. On large screens chartsLayout is
	 * rebound from the phone container to the planned-chart container, so the pie built in
	 * setModePartView lands there.
	 */
	private void setupViews(){
		linearLayoutAnimContent = (LinearLayout) mActivity.findViewById(R.id.linearLayoutAnimContent);
    	linearLayoutAnimContent.setDrawingCacheEnabled(true);
    	linearLayoutAnimContent.setAnimationCacheEnabled(true);
    	
    	tvDate = (TextView) mActivity.findViewById(R.id.tvChartsTopDate);
    	chartsLayout = (LinearLayout) mActivity.findViewById(R.id.chartsLayout);
    	if(MainActivity.is_large_screen)
    	{
    		llNoData = (LinearLayout) mActivity.findViewById(R.id.llChartsNoData);
    		llContent = (LinearLayout) mActivity.findViewById(R.id.llChartsContent);
    		tvPlannedTotal = (TextView) mActivity.findViewById(R.id.tvPlannedTotalTime);
    		tvActualTotal = (TextView) mActivity.findViewById(R.id.tvActualTotalTime);
    		chartsLayout = (LinearLayout) mActivity.findViewById(R.id.chartsLayoutPlanned);
    		chartsLayoutActualTab = (LinearLayout) mActivity.findViewById(R.id.chartsLayoutActual);
    	}
    	
    	lvEvents = (ListView) mActivity.findViewById(R.id.lvEvents); 
    	lvEvents.setClickable(true);
    	// On tablets the list is backed by ChartsListTabAdapter with CompositeCalendarEvent items,
    	// on phones by ChartsListAdapter with CalendarEvent items, so the cast must match the
    	// adapter.
    	lvEvents.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> paramAdapterView, View view, int position, long id) {
				if(MainActivity.is_large_screen)
				{
					CompositeCalendarEvent event = (CompositeCalendarEvent) lvEvents.getAdapter().getItem(position);
					categoryListId = event.getCategoryId();
				}
				else
				{
					CalendarEvent event = (CalendarEvent) lvEvents.getAdapter().getItem(position);
					categoryListId = event.getCategoryId();
				}
				// Category -1 is the bucket for events whose category is unknown, so tapping it
				// opens no category list.
				if(categoryListId != -1)
					showCategoryListScreen();
			}  		
		});
    	
    	lvDiagramm = (ListView) mActivity.findViewById(R.id.listBarDiagram);
    	
    	setupGestureListeners();
	}
	
	/**
	 * Collects the events of the selected period (day, week, month or custom range)
	 * and updates the date captions. Mode 0 returns planned events, mode 1 actual ones.
	 */
	private ArrayList<CalendarEvent> getEventsDataForChart(int mode){
		// Every branch sets a start at 00:00 and an end that is the midnight after the last
		// included day, so the database query always spans whole days.
		Date startTime = null, endTime = null;
		ArrayList<CalendarEvent> plannedEvents = new ArrayList<CalendarEvent>();
		if(settingChartsCoverage == 0)
		{
			// Day coverage: with currentPosition -2 the day two days before calendar is shown,
			// from its 00:00 to 00:00 of the next day.
			int year = calendar.get(Calendar.YEAR), month = calendar.get(Calendar.MONTH), day = calendar.get(Calendar.DAY_OF_MONTH);
			GregorianCalendar gcal = new GregorianCalendar(year, month, day);
			gcal.set(GregorianCalendar.HOUR_OF_DAY, 0);
			gcal.set(GregorianCalendar.MINUTE, 0);
			gcal.set(GregorianCalendar.SECOND, 0);
			gcal.add(Calendar.DATE, currentPosition);
			//kept for saveCurrentDate
			dayToSave = gcal.get(Calendar.DAY_OF_MONTH);
			monthToSave = (gcal.get(Calendar.MONTH));
			yearToSave = (gcal.get(Calendar.YEAR)); 
			// DAY_OF_WEEK minus SUNDAY gives 0 for Sunday up to 6 for Saturday, the index
			// getDayName takes.
			String dayOfWeek = DayOfWeekConstants.getDayName(mActivity, gcal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY);
			dateText = dayOfWeek + " - " + gcal.get(Calendar.DAY_OF_MONTH) + " " + MonthConstants.getMonthName(mActivity, gcal.get(Calendar.MONTH)) + " " + gcal.get(Calendar.YEAR);
			tabletDateText = formatDate(mActivity, gcal);
			startTime = gcal.getTime();
			
			gcal.add(Calendar.DATE, 1);
			endTime = gcal.getTime();
		}
		else if(settingChartsCoverage == 1)
		{
			// Clearing first, setting the base date and stepping back to the locale's first day of
			// the week puts the start at 00:00 on that day.
			GregorianCalendar gcal = new GregorianCalendar();
			gcal.clear();
			gcal.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			// Steps back to the week start: with Monday first (2) and a Wednesday (4), (4 - 2 + 7)
			// % 7 = 2 days back; the + 7 keeps the result positive when the day number is below
			// the first day, for example Sunday (1) gives (1 - 2 + 7) % 7 = 6.
			gcal.add(Calendar.DATE, -((gcal.get(Calendar.DAY_OF_WEEK) - gcal.getFirstDayOfWeek() + 7) % 7));
			// Adding weeks to the week start keeps each shifted period aligned to the same first
			// day.
			gcal.add(Calendar.WEEK_OF_YEAR, currentPosition);
			
			int dayS = gcal.get(Calendar.DAY_OF_MONTH);
			int monthS = gcal.get(Calendar.MONTH);
			int yearS = gcal.get(Calendar.YEAR);
			
			startTime = gcal.getTime();
			
			// One week forward minus one day gives the last day for the label, for example day 3
			// gives day 9; the extra day added below makes endTime the midnight after it.
			gcal.add(Calendar.WEEK_OF_YEAR, 1);
			gcal.add(Calendar.DATE, -1);
			int dayE = gcal.get(Calendar.DAY_OF_MONTH);
			int monthE = gcal.get(Calendar.MONTH);
			int yearE = gcal.get(Calendar.YEAR);
			gcal.add(Calendar.DATE, 1);
			
			tabletDateText = formatDate(mActivity, yearS, monthS, dayS) + " - " + formatDate(mActivity, yearE, monthE, dayE);
			
			// The label omits parts that both ends share: different years show both years,
			// different months show both month names, otherwise only the start day is placed
			// before the dash.
			if(yearS != yearE)
				dateText = dayS + " " + MonthConstants.getMonthName(mActivity, monthS) + " " + yearS +
								" - " +
								dayE + " " + MonthConstants.getMonthName(mActivity, monthE) + " " + yearE;
			else if(monthS != monthE)
				dateText = dayS + " " + MonthConstants.getMonthName(mActivity, monthS) +
								" - " +
							dayE + " " + MonthConstants.getMonthName(mActivity, monthE) + " " + yearE;
			else
				dateText = dayS + 
								" - " +
							dayE + " " + MonthConstants.getMonthName(mActivity, monthE) + " " + yearE;
			endTime = gcal.getTime();
		}
		else if(settingChartsCoverage == 2)
		{
			// Month coverage starts at 00:00 on the 1st. Adding getActualMaximum - 1 days lands on
			// the last day, for example 29 days added in a 30-day month; as for the week, endTime
			// is 00:00 of the day after it.
			GregorianCalendar gcal = new GregorianCalendar();
			gcal.clear();
			gcal.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
			gcal.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
			// Adding months rolls the year, so -1 from January gives December of the previous
			// year.
			gcal.add(Calendar.MONTH, currentPosition);

			tabletDateText = formatDate(mActivity, gcal);
			dateText = MonthConstants.getMonthName(mActivity, gcal.get(Calendar.MONTH)) + " " + gcal.get(Calendar.YEAR);
			startTime = gcal.getTime();
			gcal.add(Calendar.DATE, gcal.getActualMaximum(Calendar.DATE) - 1);
			tabletDateText += " - " + formatDate(mActivity, gcal);
			gcal.add(Calendar.DATE, 1);
			endTime = gcal.getTime();
		}
		else if(settingChartsCoverage == 3)
		{
			Settings settings = Settings.getInstance(mActivity);
			startTime = (Date) settings.dict.get("charts_custom_start_date");
			endTime = (Date) settings.dict.get("charts_custom_end_date");
			
			// Range length in whole days, counting both ends: start and end at the same midnight
			// give 0 / 86400000 + 1 = 1, and a span of six days between them gives 7. Partial days
			// are dropped by the integer division.
			Long days = (long) (((endTime.getTime() - startTime.getTime()) / 86400000L) + 1);
			// Both ends are moved by length times position, so position 1 on a 7-day range shows
			// the next 7 days with no overlap or gap.
			Long time = days * currentPosition; 
						
			GregorianCalendar gcal = new GregorianCalendar();
			gcal.setTime(startTime);
			gcal.add(Calendar.DATE, time.intValue());
			
			int dayS = gcal.get(Calendar.DAY_OF_MONTH), monthS = gcal.get(Calendar.MONTH), yearS = gcal.get(Calendar.YEAR); 
			gcal.set(GregorianCalendar.HOUR_OF_DAY, 0);
			gcal.set(GregorianCalendar.MINUTE, 0);
			startTime = gcal.getTime();

			gcal.clear();
			gcal.setTime(endTime);
			gcal.add(Calendar.DATE, time.intValue());
			// The shifted end is set to 00:00 before the label is built; endTime is then moved
			// one more day forward, to the midnight after the range.
			gcal.set(GregorianCalendar.HOUR_OF_DAY, 0);
			gcal.set(GregorianCalendar.MINUTE, 0);
			
			int dayE = gcal.get(Calendar.DAY_OF_MONTH), monthE = gcal.get(Calendar.MONTH), yearE = gcal.get(Calendar.YEAR);
			tabletDateText = formatDate(mActivity, yearS, monthS, dayS) + " - " + formatDate(mActivity, yearE, monthE, dayE);
			
			if(yearS != yearE)
				dateText = dayS + " " + MonthConstants.getMonthName(mActivity, monthS)+ " " + yearS +
								" - " +
								dayE + " " + MonthConstants.getMonthName(mActivity, monthE) + " " + yearE;
			else if(monthS != monthE)
				dateText = dayS + " " + MonthConstants.getMonthName(mActivity, monthS)  +
								" - " +
							dayE + " " + MonthConstants.getMonthName(mActivity, monthE) + " " + yearE;
			else
				dateText = dayS + 
								" - " +
							dayE + " " + MonthConstants.getMonthName(mActivity, monthE) + " " + yearE;
			
			gcal.add(Calendar.DATE, 1);
			endTime = gcal.getTime();	
		}
		
		// Mode 0 flattens the planned task groups from the database into one list; empty or null
		// groups are skipped.
		if(mode == 0){
			planEvents.clear();
			for(Vector<CalendarEvent> v : db.getPlannedTasks(startTime, endTime)){
				if(v != null && v.size() > 0){
					plannedEvents.addAll(v);
					planEvents = plannedEvents;
				}
			}
			
			return plannedEvents;
		}
		else if(mode == 1){
			for(Vector<CalendarEvent> v : db.getPlannedTasks(startTime, endTime)){
				if(v != null && v.size() > 0){
					plannedEvents.addAll(v);
				}
			}
				
			while(removeNullTimeEvents(plannedEvents));
			// Mode 1 returns the actual events recorded in the period, not the planned list
			// collected above.
			ArrayList<CalendarEvent> actEvents = db.getActualEventsForTimePeriod(startTime, endTime);
			plannedEvents = actEvents;
			
			return plannedEvents;
		}
		// Callers pass only 0 or 1; any other mode returns null.
		return null;
	}
	
	/**
	 * The data step has to finish first, since the view step only reads the fields it fills.
	 */
	protected void setMode(int mode) {
		setModePartData(mode);
		setModePartView(mode);
	}
	
	private void setModePartData(int mode) {
		super.setMode(mode);
		
		// removeNullTimeEvents removes at most one event per call and returns true when it did, so
		// the loop below repeats it until no invalid event is left.
		events = getEventsDataForChart(mode);
		
		while(removeNullTimeEvents(events));
		
		for (CalendarEvent event : events) {
			if(!categories.containsKey(event.getCategoryId()))
				event.setCategoryId(-1);
		}
		// An end before its start is taken as crossing midnight and moved forward one day: 23:00
		// to 01:00 becomes a 2-hour span.
		for(int i = events.size() - 1; i >= 0; --i)
		{
			CalendarEvent tmpEvent = events.get(i);
			if(tmpEvent.getStartDate() > tmpEvent.getEndDate())
			{
				tmpEvent.setEndDate(tmpEvent.getEndDate() + 60 * 60 * 24 * 1000);
			}
		}
		// Merges every later entry of the same category into entry i by adding both starts and
		// both ends; since only end minus start is used for percents, the merged span equals the
		// summed durations, for example 1 h and 2 h give 3 h. j runs downward so removing entry j
		// does not skip the entries still to be checked below it.
		for(int i = 0; i < events.size(); i++)
		{
			for(int j = events.size() - 1; j >= 0; --j)
			{
				if(events.get(i).getCategoryId() == events.get(j).getCategoryId() && i != j)
				{
					CalendarEvent tmpEvent = events.get(j);
					events.get(i).setStartDate(events.get(i).getStartDate() + tmpEvent.getStartDate());
					events.get(i).setEndDate(events.get(i).getEndDate() + tmpEvent.getEndDate());
					events.remove(j);
				}
				
			}
		}
		// Built after the merge, so index i of each list describes events.get(i).
		eventsColors = getColorsForEvents(events, false);
		eventsNames = getNamesForEvents(events);
		eventsPercents = getPercentsForEvents(events);
	}
	
	/**
	 * Tablets show separate planned and actual data through the composite list and two charts;
	 * phones show the merged events only. The pie for events is drawn in both cases, into
	 * chartsLayout.
	 */
	private void setModePartView(int mode) {
		
		tvDate.setText(this.dateText);
		
		ChartsListAdapter adapter = new ChartsListAdapter(events);
		if(MainActivity.is_large_screen)
		{
			try{
				// The no-data panel is shown only when both planned and actual lists are empty;
				// exceptions here are printed and the rest of the screen is still built.
				if(actEvents.isEmpty() && events.isEmpty())
				{
					llNoData.setVisibility(View.VISIBLE);
					llContent.setVisibility(View.GONE);
				}
				else 
					{
						llNoData.setVisibility(View.GONE);
						llContent.setVisibility(View.VISIBLE);
						updateTotalTimeLabel(events, tvPlannedTotal, R.string.settings_statistics_planned);
						updateTotalTimeLabel(actEvents, tvActualTotal, R.string.settings_statistics_actual);
					}
			} catch (Exception e){e.printStackTrace();}
			// The tablet list depends on planEvents and actEvents, so those must be current before
			// this point.
			topPanelLabel.setText(tabletDateText);
			getListForTablet();
			groupSameCategoryEvents();
			
			if(chartsMode == CHART_MODE_BAR){
				if(chartsTabletBarAdapter == null)
					chartsTabletBarAdapter = new ChartsTabletBarListAdapter(null, true, mActivity);
				
				ArrayList<Integer> percentsPlanned = getPercentsForPlannedEvents(allEvents);
				ArrayList<Integer> percentsActual = getPercentsForTabEvents(allEvents);
				ArrayList<Integer> colorPlanned = getColorsForBars(allEvents, false);
				ArrayList<Integer> colorActual = getColorsForBars(allEvents, true);
				ArrayList<String> names = getNamesForBars(allEvents);
				
				ArrayList<ChartBarItem> chartBarItems = new ArrayList<ChartBarItem>();
				// All five lists come from allEvents, so they have the same length and index i is
				// one bar pair.
				for(int i = 0; i < percentsPlanned.size(); i++)
				{
					chartBarItems.add(new ChartBarItem(names.get(i), percentsPlanned.get(i), colorPlanned.get(i), percentsActual.get(i), colorActual.get(i)));
				}
				
				chartsTabletBarAdapter.setExpanded(true);
				chartsTabletBarAdapter.setItems(chartBarItems);
				
				if(lvDiagramm != null){
					lvDiagramm.setAdapter(chartsTabletBarAdapter);
				
					try {
						ListViewInScrollViewUtility.setListViewHeightBasedOnChildren(lvDiagramm);
						} catch (Exception e) {e.printStackTrace();}
				}
			}
			// On tablets the table uses the composite pairs, not events.
			ChartsListTabAdapter tabAdapter = new ChartsListTabAdapter(allEvents);
			
			lvEvents.setAdapter(tabAdapter);
			ListViewInScrollViewUtility.setListViewHeightBasedOnChildren(lvEvents);
			
			int day = calendar.get(GregorianCalendar.DAY_OF_MONTH), month = calendar.get(GregorianCalendar.MONTH), year = calendar.get(GregorianCalendar.YEAR);
			GregorianCalendar c = new GregorianCalendar();
			int toDay = c.get(GregorianCalendar.DAY_OF_MONTH), toMonth = c.get(GregorianCalendar.MONTH), toYear = c.get(GregorianCalendar.YEAR);
			
			// Compares the base calendar, not the shifted period, with today; the go-to-today
			// button is hidden only when the base is today and no swipe has moved away.
			if(day == toDay && month == toMonth && year == toYear && currentPosition == 0)
				topPanelButtonLeft1.setVisibility(View.GONE);
			else
				topPanelButtonLeft1.setVisibility(View.VISIBLE);
		}
		else
		{
			if(chartsMode == CHART_MODE_BAR){
				if(chartsBarAdapter == null)
					chartsBarAdapter = new ChartsBarListAdapter(null, mActivity);
				
				ArrayList<ChartBarItem> chartBarItems = new ArrayList<ChartBarItem>();
				for(int i = 0; i < eventsPercents.size(); i++)
				{
					// Phone bars show one series, so the same percent and color fill both the
					// planned and the actual slot of each item.
					chartBarItems.add(new ChartBarItem(eventsNames.get(i), eventsPercents.get(i), eventsColors.get(i), eventsPercents.get(i), eventsColors.get(i)));
				}
				
				chartsBarAdapter.setItems(chartBarItems);
				
				if(lvDiagramm != null){
					lvDiagramm.setAdapter(chartsBarAdapter);
				
					try {
						ListViewInScrollViewUtility.setListViewHeightBasedOnChildren(lvDiagramm);
						} catch (Exception e) {e.printStackTrace();}
				}
			}
		
			lvEvents.setAdapter(adapter);
			ListViewInScrollViewUtility.setListViewHeightBasedOnChildren(lvEvents);
		}
		
		// The pie container is made visible first; updateChartsVisibility and the empty check
		// below may hide it again.
		RelativeLayout rLayout = (RelativeLayout) mActivity.findViewById(R.id.chartsRelativeLayout);
		rLayout.setVisibility(View.VISIBLE);
		
		chartsLayout.removeAllViews();
		// The size must be set before the widget is created, since the widget takes charts_size as
		// a constructor argument.
		setChartScale();
		cwChart = new ChartsWidget(mActivity, eventsColors, eventsPercents, charts_size, MainActivity.is_large_screen, true, touchedColor);
		
		ImageView chartImg = new ImageView(mActivity);
		chartImg.setImageDrawable(cwChart.getDrawableBitmap());
		if (!MainActivity.is_large_screen) {
			updateChartsVisibility();
		}

		chartsLayout.addView(chartImg);
		
		// An empty period on a phone hides both the pie and the bar container.
		if(events.size() == 0 && !MainActivity.is_large_screen)
		{
			rLayout.setVisibility(View.GONE);
			LinearLayout llBarChartsSubstrate = (LinearLayout) mActivity.findViewById(R.id.llBarChartsSubstrate);
			llBarChartsSubstrate.setVisibility(View.GONE);
		}
		
		if(MainActivity.is_large_screen){
			updateTabletChartsVisibility();
			}
	}

	/**
	 * Saves the new mode and rebuilds; the rebuilt layout gets its visibility from
	 * setModePartView.
	 */
	public void updateChartsMode(int newChartsMode) {
		chartsMode = newChartsMode;
		final Settings set = Settings.getInstance(mActivity);
		set.dict.put("charts_mode", chartsMode);
		set.save();
		updateChartsVisibility();
		updateLayout();
	}

	/**
	 * Phones show either the bar container or the pie container, never both.
	 */
	private void updateChartsVisibility() {
		boolean isPieMode = chartsMode == CHART_MODE_PIE;
		LinearLayout llBarChartsSubstrate = (LinearLayout) mActivity.findViewById(R.id.llBarChartsSubstrate);
		RelativeLayout rlPieCharts = (RelativeLayout) mActivity.findViewById(R.id.chartsRelativeLayout);

		llBarChartsSubstrate.setVisibility(isPieMode ? View.GONE : View.VISIBLE);
		rlPieCharts.setVisibility(!isPieMode ? View.GONE : View.VISIBLE);
	}

	/**
	 * Tablets show the combined bar list in bar mode, and both pie containers, planned and actual,
	 * in pie mode.
	 */
	private void updateTabletChartsVisibility() {
		boolean isPieMode = chartsMode == CHART_MODE_PIE;
		lvDiagramm.setVisibility(isPieMode ? View.GONE : View.VISIBLE);
		mActivity.findViewById(R.id.llTabLayoutPlannedChart).setVisibility(isPieMode ? View.VISIBLE : View.GONE);
		mActivity.findViewById(R.id.llTabLayoutActualChart).setVisibility(!isPieMode ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Tablet-only: fetches actual events and applies the same invalid-event removal, overnight fix
	 * and per-category merge as setModePartData, but without remapping unknown categories to -1.
	 * The merged list stays in actEvents for getListForTablet.
	 */
	private void setActualChartsDiagram(){
		actEvents = getEventsDataForChart(1);
		
		while(removeNullTimeEvents(actEvents));
		
		for(int i = actEvents.size() - 1; i >= 0; --i)
		{
			CalendarEvent tmpEvent = actEvents.get(i);
			if(tmpEvent.getStartDate() > tmpEvent.getEndDate())
			{
				tmpEvent.setEndDate(tmpEvent.getEndDate() + 60 * 60 * 24 * 1000);
			}
		}
		for(int i = 0; i < actEvents.size(); i++)
		{
			for(int j = actEvents.size() - 1; j >= 0; --j)
			{
				if(actEvents.get(i).getCategoryId() == actEvents.get(j).getCategoryId() && i != j)
				{
					CalendarEvent tmpEvent = actEvents.get(j);
					actEvents.get(i).setStartDate(actEvents.get(i).getStartDate() + tmpEvent.getStartDate());
					actEvents.get(i).setEndDate(actEvents.get(i).getEndDate() + tmpEvent.getEndDate());
					actEvents.remove(j);
				}
				
			}
		}
		
		// Percents and colors are built from the merged list so each slice is one category; the
		// true flag gives the actual slices alpha 200.
		ArrayList<Integer> actualEventsPersents = getPercentsForEvents(actEvents);
		ArrayList<Integer> actualEventsColors = getColorsForEvents(actEvents, true);
		
		setChartScale();
		ChartsWidget actualChart = new ChartsWidget(mActivity, actualEventsColors, actualEventsPersents, charts_size, MainActivity.is_large_screen, false, touchedColor);
		
		ImageView chartImg = new ImageView(mActivity);
		
		chartImg.setImageDrawable(actualChart.getDrawableBitmap());
		// Old content is removed first so each rebuild shows one actual pie.
		chartsLayoutActualTab.removeAllViews();
		chartsLayoutActualTab.addView(chartImg);
	}
	
	/**
	 * saveState fills savedState before it is handed to screen 22, so the category and position
	 * travel with the switch.
	 */
	private void showCategoryListScreen() {
		saveState();
		mActivity.handleMenuItemSelection(22, savedState);
	}

	/**
	 * Stores the screen id, mode, tapped category and position; restoreState reads back only the
	 * first two.
	 */
	@Override
	public void saveState() {
		savedState = new HashMap<String, Object>();

		savedState.put("GLOBAL_KEY_VIEW_ID", screen);
		savedState.put("GLOBAL_KEY_MODE", mode);
		savedState.put("CHARTS_KEY_CATEGORY", categoryListId);
		savedState.put("CHARTS_KEY_POSITION", currentPosition);
	}

	/**
	 * Both keys must hold Integer values: a missing key gives null, and unboxing it into the int
	 * fields throws.
	 */
	public void restoreState(HashMap<String, Object> bundle) {
		screen = (Integer) bundle.get("GLOBAL_KEY_VIEW_ID");
		mode = (Integer) bundle.get("GLOBAL_KEY_MODE");
	}
	
	/**
	 * The size is a share of the screen: a phone in portrait 1280 pixels tall gets 640, in
	 * landscape 40% of the height. A tablet with Theme2 in landscape gets 20% of the width, for
	 * example 384 of 1920.
	 */
	private void setChartScale() {
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		@SuppressWarnings("deprecation")
		int screen_height = display.getHeight(), screen_width = display.getWidth();
		boolean bPortrait =  mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		if(MainActivity.is_large_screen){
			lvEvents.setPadding(0, 0, 0, 0);
			if(mActivity.themeID == R.style.Theme2)
				charts_size = bPortrait ? (screen_height * 30 / 100) : (screen_width * 20 / 100);
			else
				charts_size = bPortrait ? (screen_height * 30 / 100) :  (screen_width * 30 / 100);
		} else
			charts_size = bPortrait ? (screen_height * 50 / 100) : (screen_height * 40 / 100);
	}
	
	//check through starts and ends and removes the first event with not valid data
	private boolean removeNullTimeEvents(ArrayList<CalendarEvent> events ){
		// Each call starts again from index 0 and stops at the first removal, which is why callers
		// loop until it returns false.
		for(int i = 0; i < events.size(); i++){
			CalendarEvent event = events.get(i);
			long startDate = event.getStartDate();
			long endDate = event.getEndDate();
			
			long startLastDigit = startDate % 10;
			long endLastDigit = endDate % 10;
			
			//clear the lowest bit of the end time when the last digits differ
			if(startLastDigit != endLastDigit)
			{
				long delised = 1;
				long tmpEnd = endDate & (~delised); // "make it even"
				event.setEndDate(tmpEnd);
			}
			// An event is dropped when its span is zero or either endpoint is flagged invalid; the
			// end time changed above stays on the event even when it is kept.
			if(event.getStartDate() == event.getEndDate() || !event.getStartValid() || !event.getEndValid()){
				events.remove(event);
				return true;
			}
		}			
		return false;
	}
	
	/**
	 * Returns one color per event in list order. Unknown categories use
	 * Constants.CALENDARS_CATEGORY_COLOR; actual colors keep hue, saturation and value but get
	 * alpha 200 of 255.
	 */
	private ArrayList<Integer> getColorsForEvents(ArrayList<CalendarEvent> events, boolean bActual){
		ArrayList<Integer> colors = new ArrayList<Integer>();
		
		int numEvents = events.size();
		for (int i = 0; i < numEvents; i++) {
			CalendarEvent event = events.get(i);
			Category cat = categories.get(event.getCategoryId());
			int displayColor;
			if(cat == null)
				displayColor = Constants.CALENDARS_CATEGORY_COLOR;
			else
				displayColor = cat.color;
			if(bActual)
			{
				float[] hsv = new float[3];
				Color.colorToHSV(displayColor, hsv);
				displayColor = Color.HSVToColor(200, hsv);
			}
			colors.add(displayColor);
		}
		return colors;
	}
	
	/**
	 * Names follow list order; unknown categories get the literal "No Category".
	 */
	private ArrayList<String> getNamesForEvents(ArrayList<CalendarEvent> events){
		ArrayList<String> names = new ArrayList<String>();
		
		int numEvents = events.size();
		for (int i = 0; i < numEvents; i++) {
			CalendarEvent event = events.get(i);
			Category cat = categories.get(event.getCategoryId());
			names.add(cat == null ? "No Category" : cat.name);
		}
		return names;
	}
	
	/**
	 * Integer percents truncate, so the shortfall goes to the first entry: three equal events give
	 * 33 each, 99 in all, and the first becomes 34. When the total is zero or the list is empty,
	 * nothing is adjusted.
	 */
	private ArrayList<Integer> getPercentsForEvents(ArrayList<CalendarEvent> events){
		ArrayList<Integer> percents = new ArrayList<Integer>();
		
		long fullTime = 0;
		for (CalendarEvent event : events) {
			fullTime += event.getEndDate() - event.getStartDate();
		}
		
		for (CalendarEvent event : events) {
			long eventTime = event.getEndDate() - event.getStartDate();
			int eventPercent = 0;
			if (fullTime != 0)
				eventPercent = (int) (100 * eventTime / fullTime);
			percents.add(eventPercent);
		}
		
		int fullPercents = 0;
		for(int percent : percents)
			fullPercents += percent;
		
		if(fullPercents != 0 && fullPercents < 100)
		{
			percents.set(0, percents.get(0) + 100 - fullPercents);
		}
		
		return percents;
	}
	
	/**
	 * Same rounding as getPercentsForEvents, computed over the actual halves of allEvents. Pairs
	 * without an actual part get 0 so the result stays index-aligned with allEvents, and the first
	 * entry gets any shortfall even if it is one of them.
	 */
	private ArrayList<Integer> getPercentsForTabEvents(ArrayList<CompositeCalendarEvent> events){
		ArrayList<Integer> percents = new ArrayList<Integer>();
		
		long fullTime = 0;
		for (CompositeCalendarEvent event : events) {
			if (event.actual != null) {
				fullTime += event.actual.getEndDate() - event.actual.getStartDate();
				}
		}
		
		for (CompositeCalendarEvent event : events) {
			if (event.actual != null) {
				long eventTime = event.actual.getEndDate() - event.actual.getStartDate();
				int eventPercent = 0;
				if (fullTime != 0)
					eventPercent = (int) (100 * eventTime / fullTime);
				percents.add(eventPercent);
				}
			else
				percents.add(0);
		}
		int fullPercents = 0;
		for(int percent : percents)
			fullPercents += percent;
		
		if(fullPercents != 0 && fullPercents < 100)
		{
			percents.set(0, percents.get(0) + 100 - fullPercents);
		}
		
		return percents;
	}
	
	/**
	 * Planned counterpart of getPercentsForTabEvents, with 0 for pairs that have no planned part.
	 */
	private ArrayList<Integer> getPercentsForPlannedEvents(ArrayList<CompositeCalendarEvent> events){
		ArrayList<Integer> percents = new ArrayList<Integer>();
		
		long fullTime = 0;
		for (CompositeCalendarEvent event : events) {
			if (event.planned != null) {
				fullTime += event.planned.getEndDate() - event.planned.getStartDate();
				}
		}
		
		for (CompositeCalendarEvent event : events) {
			if (event.planned != null) {
				long eventTime = event.planned.getEndDate() - event.planned.getStartDate();
				int eventPercent = 0;
				if (fullTime != 0)
					eventPercent = (int) (100 * eventTime / fullTime);
				percents.add(eventPercent);
				}
			else
				percents.add(0);
		}
		
		int fullPercents = 0;
		for(int percent : percents)
			fullPercents += percent;
		
		if(fullPercents != 0 && fullPercents < 100)
		{
			percents.set(0, percents.get(0) + 100 - fullPercents);
		}
		
		return percents;
	}
	
	/**
	 * Unknown categories use a stand-alone Category with the calendars name and color. Actual bars
	 * are darker: value 1.0 becomes 0.8.
	 */
	private ArrayList<Integer> getColorsForBars(ArrayList<CompositeCalendarEvent> allEvents, boolean bForActual)
	{
		ArrayList<Integer> ret = new ArrayList<Integer>();
		
		for(int i = 0; i < allEvents.size(); i++){
			CompositeCalendarEvent event = allEvents.get(i);
			Category cat = categories.get(event.getCategoryId());
			if(cat == null)
				cat = new Category(Integer.MIN_VALUE, mActivity.getString(R.string.category_calendars), Constants.CALENDARS_CATEGORY_COLOR);
			if(!bForActual)
				ret.add(cat.color);
			else
			{
				float[] hsv = new float[3];
				Color.colorToHSV(cat.color, hsv);
				hsv[2] *= 0.8f; // value component
				int darkColor = Color.HSVToColor(hsv);
				
				ret.add(darkColor);
				
			}
			
		}
		
		return ret;
	}
	
	/**
	 * Unknown categories are labelled with the calendars category string, unlike
	 * getNamesForEvents, which uses a literal.
	 */
	private ArrayList<String> getNamesForBars(ArrayList<CompositeCalendarEvent> events)
	{
		
		ArrayList<String> ret = new ArrayList<String>();
		
		for(int i = 0; i < events.size(); i++){
			CompositeCalendarEvent event = events.get(i);
			Category cat = categories.get(event.getCategoryId());
			ret.add(cat == null ? mActivity.getString(R.string.category_calendars) : cat.name);
		}
		return ret;
	}
	
	/**
	 * Pairs each planned event with the actual event whose getIsPlanned equals the planned id; a
	 * match is removed when taken, so each actual is used once. Unmatched actuals are appended
	 * with no planned part, in reverse order. Planned A and B with actual X for A and unplanned Y
	 * give (A, X), (B, null), (null, Y).
	 */
	private void getListForTablet(){
		ArrayList<CalendarEvent> planned = new ArrayList<CalendarEvent>(), actual = new ArrayList<CalendarEvent>();
		ArrayList<CalendarEvent> tmpPlanned = new ArrayList<CalendarEvent>(), tmpActual = new ArrayList<CalendarEvent>();
		
		planned.addAll(planEvents);
		actual.addAll(actEvents);
		
		int numPlanned = planned.size();
		for(int i = 0; i < numPlanned; i++){
			CalendarEvent evntPlanned = planned.get(i);
			int id = evntPlanned.getId();
			
			CalendarEvent evntActual = null;
			for(int j = actual.size() - 1; j >= 0; --j){
				if(actual.get(j).getIsPlanned() == id){
					evntActual = actual.remove(j);
					break;
				}	
			}
			
			tmpPlanned.add(evntPlanned);tmpActual.add(evntActual);
		}
		for(int i = actual.size() - 1; i >= 0; --i)
		{
			tmpPlanned.add(null);
			tmpActual.add(actual.get(i));
		}
		
		int numTotal = tmpPlanned.size();
		allEvents = new ArrayList<CompositeCalendarEvent>();
		for(int i = 0; i < numTotal; i++)
		{
			allEvents.add(i, new CompositeCalendarEvent(tmpPlanned.get(i), tmpActual.get(i)));
		}
	}
	
	/**
	 * Where row i has a planned part and row j of the same category has an actual part, j's actual
	 * is added into i's actual by summing starts and ends, or moved over when i has none, and row
	 * j is removed as a whole. j runs downward for the same reason as in setModePartData.
	 */
	private void groupSameCategoryEvents(){
		for(int i = 0; i < allEvents.size(); i++)
		{
			for(int j = allEvents.size() - 1; j >= 0; --j)
			{
				if(allEvents.get(i).getCategoryId() == allEvents.get(j).getCategoryId() && i != j && allEvents.get(i).planned != null && allEvents.get(j).actual != null)
				{
					CalendarEvent tmp = allEvents.get(j).actual;
					if(allEvents.get(i).actual != null){
						allEvents.get(i).actual.setStartDate(allEvents.get(i).actual.getStartDate() + tmp.getStartDate());
						allEvents.get(i).actual.setEndDate(allEvents.get(i).actual.getEndDate() + tmp.getEndDate());
					} else
						allEvents.get(i).actual = tmp;
					allEvents.remove(j);
				}
				
			}
		}
	}
	
	/**
	 * Sums raw durations. Hours are not wrapped, so a 26 h 30 min total shows as 26:30.
	 */
	private void updateTotalTimeLabel(ArrayList<CalendarEvent> events, TextView tvTotal, int resId){
		// 95400000 ms gives 95400000 / 3600000 = 26 hours and 1590 % 60 = 30 minutes.
		long fullTime = 0;
		for(CalendarEvent event : events)
			fullTime += event.getEndDate() - event.getStartDate();
		int minutes = (int) ((fullTime / 60000) % 60);
		int hours =  (int) (fullTime / 3600000);
		String totalTimeText = String.format(" (%02d:%02d)", hours, minutes);
		tvTotal.setText(mActivity.getString(resId) + totalTimeText);
	}
	
	/**
	 * Uses the clock hour and minute of start and end, not the millisecond difference, and wraps
	 * past midnight: 22:30 to 01:15 gives -15 minutes, corrected to 45 with one hour borrowed, and
	 * -22 hours, corrected to 2, so "02:45". Spans of 24 hours or more fold below 24. Invalid
	 * endpoints give "0:00" with a single-digit hour. The local calendar hides the field of the
	 * same name.
	 */
	private String getDuration(CalendarEvent event){
		String duration = "";
		
		long lStartDate = event.getStartDate();
		long lEndDate = event.getEndDate();
		
		TimeZone timeZone = TimeZone.getDefault();
		Calendar calendar = Calendar.getInstance(timeZone);
		if(event.getStartValid() && event.getEndValid())
		{
			calendar.setTimeInMillis(lEndDate);
			int 	endHour = calendar.get(Calendar.HOUR_OF_DAY), 
			endMinute = calendar.get(Calendar.MINUTE);
	
			calendar.setTimeInMillis(lStartDate);
			int		startHour = calendar.get(Calendar.HOUR_OF_DAY), 
					startMinute = calendar.get(Calendar.MINUTE);
	
			int dMinutes = endMinute - startMinute;
			int dHours = endHour - startHour;
	
			if (dMinutes < 0) {
				dMinutes += 60;
				dHours  -= 1;
			}
			if (dHours < 0) {
				dHours += 24;
			}
			duration = String.format("%02d:%02d", dHours, dMinutes);
		} else
			duration = "0:00";
		
		return duration; 
	}
	
	/**
	 * The two header captions, planned and actual, in this order.
	 */
	@Override
	protected int[] getHeadersCaptions() {
		int ret[] = new int[] {R.string.tab_planned, R.string.tab_actual};
		return ret;
	}

	/**
	 * Back on this screen offers to quit instead of going to another view.
	 */
	@Override
	public void handleBackBtn() {
		mActivity.showQuitDialog();
	}
	
	/**
	 * Moves the position and refreshes the data at once, then slides the old content out for 100
	 * ms and slides in for another 100 ms when the first slide ends. A positive step uses the left
	 * slides.
	 */
	private void openNextDay(final int dX){
		currentPosition += dX;
		//Load the animations.
		Animation shake_before = AnimationUtils.loadAnimation(mActivity, dX > 0 ? R.anim.slide_left_before:R.anim.slide_right_before);
		shake_before.setInterpolator(accelerate);
		shake_before.setFillEnabled(true);
		shake_before.setFillBefore(true);
		shake_before.setDuration(100L);
		shake_before.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
				}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				Animation shake = AnimationUtils.loadAnimation(mActivity, dX > 0 ? R.anim.slide_left:R.anim.slide_right);
				shake.setInterpolator(decelerate);
				shake.setFillEnabled(true);
				shake.setFillBefore(true);
				shake.setDuration(100L);
				shake.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						linearLayoutAnimContent.clearAnimation();
							
					}
					
				});
				linearLayoutAnimContent.startAnimation(shake);
			}
			
		});
		refreshScreenOnSwipe();
		linearLayoutAnimContent.startAnimation(shake_before);
		
	}
	
	/**
	 * Event data, views, the actual pie and the menu are all updated in onPostExecute, on the UI
	 * thread.
	 */
	private void refreshScreenOnSwipe(){
		// doInBackground does nothing, so all the work runs in onPostExecute, after the calls
		// already queued on the UI thread.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Void doInBackground(Void... paramArrayOfParams) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// setActualChartsDiagram has to run before setModePartView, which reads actEvents
				// for the totals and the pairing.
				setModePartData(mode);
				if(MainActivity.is_large_screen)
					setActualChartsDiagram();
				// On tablets setModePartView also sets the go-to-today button.
				setModePartView(mode);
				if(!MainActivity.is_large_screen)
					mActivity.invalidateOptionsMenu();
					
			}
			
		};
		task.execute((Void[]) null);
	}
	
	/**
	 * Tablet thresholds are larger. A fling that travels more vertically than the off-path limit
	 * is ignored. On a phone, a finger moving from x 400 to x 250 (150 > 120) at 500 pixels per
	 * second opens the next period, and the reverse direction opens the previous one.
	 */
	private void setupGestureListeners() {
		// Gesture detection
		GestureDetector gestureDetector = new GestureDetector(
				new GestureDetector.SimpleOnGestureListener() {
					private final int SWIPE_MIN_DISTANCE = MainActivity.is_large_screen ? 170 :120;
					private final int SWIPE_MAX_OFF_PATH = MainActivity.is_large_screen ? 340 :250;
					private final int SWIPE_THRESHOLD_VELOCITY = MainActivity.is_large_screen ? 300 :200;
					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
						try {
							final float yDelta = Math.abs((e1.getY() - e2.getY()));
							if (yDelta > SWIPE_MAX_OFF_PATH)
								return false;
							
							if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
									&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
								openNextDay(1);
							} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
									&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
								openNextDay(-1);
							}
						} catch (Exception e) {
						}
						// Always false, and exceptions such as a missing first event are
						// swallowed, so a failed fling changes nothing.
						return false;
					}
				});
		// The detector lives on the activity, so onGone has to clear it when this view leaves.
		mActivity.setGestureDetector(gestureDetector);
		mActivity.getLayoutMiddle().setClickable(true);
	}
	
	/**
	 * Returns to today at position 0, rebuilds the screen and refreshes the options menu.
	 */
	@Override
	public void handleGoToTaskMenuItem() {
		currentPosition = 0;
		calendar = Calendar.getInstance();
		updateLayout();
		mActivity.invalidateOptionsMenu();
	}

	/**
	 * Phone list adapter. Each row reads eventsColors and eventsNames by position, so it must be
	 * given the same events list those were built from. Every call inflates a new row.
	 */
	private class ChartsListAdapter extends BaseAdapter{

		private ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();
		
		public ChartsListAdapter(ArrayList<CalendarEvent> events){		
			this.events = events;
		}
		
		@Override
		public int getCount() {
			return events.size();
		}

		@Override
		public Object getItem(int position) {
			return events.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			try {
			CalendarEvent event = (CalendarEvent) getItem(position);
			v = inflater.inflate(MainActivity.getLayoutID(R.layout.charts_list_item, R.layout.tablet_charts_list_item_tab), parent, false);
			v.setTag(event.getId());
			
			// The first row gets the top background even when it is the only row.
			if(position == 0)
				((LinearLayout)v.findViewById(R.id.llChartsListItem)).setBackgroundResource(R.drawable.bar_cat_top);
			else if(position == events.size() - 1)
				((LinearLayout)v.findViewById(R.id.llChartsListItem)).setBackgroundResource(R.drawable.bar_cat_bottom);
			else
				((LinearLayout)v.findViewById(R.id.llChartsListItem)).setBackgroundResource(R.drawable.bar_cat_middle);
			
			Button btnCategoryColor = (Button) v.findViewById(R.id.btnChartsCategoryColor);
			// The swatch is a gradient from a darker shade, value × 0.8, at the bottom to the base
			// color at the top.
			int color = eventsColors.get(position);
			float[] hsv = new float[3];
			Color.colorToHSV(color, hsv);
			hsv[2] *= 0.8f; // value component
			int darkColor = Color.HSVToColor(hsv);
			btnCategoryColor.setBackgroundDrawable(
					new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, 
			                 new int[]{darkColor, color}));
			TextView tvCategoryName = (TextView) v.findViewById(R.id.tvChartsCategoryName);
			tvCategoryName.setText(eventsNames.get(position));
			
			TextView tvCategoryPercent = (TextView) v.findViewById(R.id.tvChartsCategoryPercent);
			// The percent field shows the clock duration from getDuration, not a percent.
			tvCategoryPercent.setText(getDuration(event));
			return v;
			} catch (Exception e){
				e.printStackTrace();
				// On any failure the row becomes the recycled view, or an empty View when there is
				// none, so the list can still draw.
				if (convertView == null) {
					convertView = new View(mActivity);
					}
				try{
					v = convertView;
					return v;
				} catch (Exception ee){
					ee.printStackTrace();
				}
			}
			return convertView;
		}
	}
	

	
	/**
	 * Tablet table adapter over allEvents. Actual percents are computed once here, so they match
	 * the rows only while the list is unchanged.
	 */
	private class ChartsListTabAdapter extends BaseAdapter{
		private ArrayList<CompositeCalendarEvent> events = new ArrayList<CompositeCalendarEvent>();
		private ArrayList<Integer> actualPercents;

		public ChartsListTabAdapter(ArrayList<CompositeCalendarEvent> events){
			this.events = events;
			actualPercents = getPercentsForTabEvents(this.events);
		}
		
		@Override
		public int getCount() {
			return events.size();
		}

		@Override
		public Object getItem(int position) {
			return events.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = inflater.inflate(MainActivity.getLayoutID(R.layout.charts_list_item_tab, R.layout.tablet_charts_list_item_tab), parent, false);
				try {
					CompositeCalendarEvent event = (CompositeCalendarEvent) getItem(position);
					
					CalendarEvent eventPlanned = event.planned;
					CalendarEvent eventActual = event.actual;
					
					// The category comes from the planned part when there is one, otherwise from
					// the actual part.
					Category cat = categories.get(eventPlanned != null ? eventPlanned.getCategoryId() : eventActual.getCategoryId());
					if(cat == null)
						cat = new Category(Integer.MIN_VALUE, mActivity.getString(R.string.category_calendars), Constants.CALENDARS_CATEGORY_COLOR);
					Button colorCell = (Button) v.findViewById(R.id.colorTabChartCell);
					float[] hsv = new float[3];
					Color.colorToHSV(cat.color, hsv);
					hsv[2] *= 0.8f; // value component
					int darkColor = Color.HSVToColor(hsv);
					GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, 
							                 new int[]{cat.color, darkColor});
					colorCell.setBackgroundDrawable(drawable);
					TextView tvCategoryName = (TextView) v.findViewById(R.id.tvChartsCategoryNameTab);
					tvCategoryName.setText(cat.name);
					
					TextView tvCategoryDifference = (TextView) v.findViewById(R.id.tvChartsCategoryDifference);

					int plannedPercents = 0;
					String durationPlanned = "0:00";
					if(event.planned != null){
						durationPlanned = getDuration(event.planned);
						// The planned percent is recomputed from planEvents on every call and read
						// at this row's position.
						plannedPercents = getPercentsForEvents(planEvents).get(position);
					}
					
					String actualText;
					if(event.actual != null){
						String durationActual = getDuration(event.actual);
						int actualPercents = this.actualPercents.get(position);
						actualText = actualPercents + " %" + " - " + durationActual;
						}
					else
						actualText = mActivity.getString(R.string.tasks_view_not_complete);
					
					TextView tvCategoryPlanned = (TextView) v.findViewById(R.id.tvChartsCategoryPlanned);
					tvCategoryPlanned.setBackgroundResource(mActivity.getThemeAttribute(R.attr.tbl_cell_planned_chartscr));
					tvCategoryPlanned.setText(plannedPercents + " %" + " - " + durationPlanned);
					TextView tvCategoryActual = (TextView) v.findViewById(R.id.tvChartsCategoryActual);
					tvCategoryActual.setBackgroundResource(mActivity.getThemeAttribute(R.attr.tbl_cell_actual_chartscr));
					tvCategoryActual.setText(actualText);
					
					int red = Color.rgb(195, 46, 46);
					int green = Color.rgb(53, 116, 36);
					
					ImageView dif = (ImageView) v.findViewById(R.id.chartDifferenceImg);
					
					// The difference is planned minus actual. Below zero means actual ran over:
					// red and the down icon. Above zero means under plan: green and the up icon.
					// Zero hides the icon. Planned 01:30 and actual 02:00 give -30 minutes, so red
					// with "00:30".
					int[] timeDifference = getTimeDifference(event);
					
					if(timeDifference[0] < 0 || timeDifference[0] == 0 && timeDifference[1] < 0){
						tvCategoryDifference.setTextColor(red);
						dif.setImageResource(mActivity.getThemeAttribute(R.attr.icn_difference_down));
						
					}
					else if (timeDifference[0] > 0 || (timeDifference[0] == 0 && timeDifference[1] > 0)){
						tvCategoryDifference.setTextColor(green);
						dif.setImageResource(mActivity.getThemeAttribute(R.attr.icn_difference_up));
					}
					else
					{
						dif.setVisibility(View.INVISIBLE);
					}
					
					// Signs are dropped only after the color is chosen; -90 minutes arrives as
					// hours -1 and minutes -30, since Java division and remainder keep the sign,
					// and is shown as "01:30".
					if(timeDifference[0]<0){
						timeDifference[0]=Math.abs(timeDifference[0]);
						}
					
					if(timeDifference[1]<0){
						timeDifference[1]=Math.abs(timeDifference[1]);
						}
					
					String durationDifference = String.format("%02d:%02d", (timeDifference[0]), (timeDifference[1]));
					tvCategoryDifference.setText(durationDifference);
					
				} 
				catch (Exception e) {
				}
			// Any exception above is swallowed, and the row is returned with whatever it got
			// before the failure.
			return v;
		}
		
		/**
		 * Returns {0, 0} unless both parts exist and the planned endpoints are valid. Each
		 * duration uses the same clock-field wrap as getDuration, so spans cross midnight but
		 * never reach 24 hours.
		 */
		private  int[] getTimeDifference(CompositeCalendarEvent event){
			int[] difference = new int[2];
			
			if(event.planned != null && event.actual != null){
				long lStartDatePlan = event.planned.getStartDate();
				long lEndDatePlan = event.planned.getEndDate();
				long lStartDateAct = event.actual.getStartDate();
				long lEndDateAct = event.actual.getEndDate();
				
				TimeZone timeZone = TimeZone.getDefault();
				Calendar calendar = Calendar.getInstance(timeZone);
				if(event.planned.getStartValid() && event.planned.getEndValid())
				{
					calendar.setTimeInMillis(lEndDatePlan);
					int 	endHourPlan = calendar.get(Calendar.HOUR_OF_DAY), 
							endMinutePlan = calendar.get(Calendar.MINUTE);
			
					calendar.setTimeInMillis(lStartDatePlan);
					int		startHourPlan = calendar.get(Calendar.HOUR_OF_DAY), 
							startMinutePlan = calendar.get(Calendar.MINUTE);
					int planMinutes = endMinutePlan - startMinutePlan;
					int planHours = endHourPlan - startHourPlan;
					if (planMinutes < 0) {
						planMinutes += 60;
						planHours  -= 1;
					}
					if (planHours < 0) {
						planHours += 24;
					}
				
					calendar.setTimeInMillis(lEndDateAct);
					int 	endHourAct = calendar.get(Calendar.HOUR_OF_DAY), 
							endMinuteAct = calendar.get(Calendar.MINUTE);
			
					calendar.setTimeInMillis(lStartDateAct);
					int		startHourAct = calendar.get(Calendar.HOUR_OF_DAY), 
							startMinuteAct = calendar.get(Calendar.MINUTE);
					
					int actMinutes = endMinuteAct - startMinuteAct;
					int actHours = endHourAct - startHourAct;
				
					if (actMinutes < 0) {
						actMinutes += 60;
						actHours -= 1;}
					
					if (actHours < 0) {
						actHours += 24;}
					
					// Totals in minutes before splitting: 90 planned minus 120 actual gives -30,
					// so hours 0 and minutes -30.
					int diffTotal = (planHours * 60 + planMinutes) - (actHours * 60 + actMinutes);
					int diffMinutes = diffTotal % 60;
					int diffHours = diffTotal / 60;
					
					difference[0] = diffHours;
					difference[1] = diffMinutes;
					
				}
			}

			return difference;
		}
		}
	
	/**
	 * The right button opens the time filter, the second right button toggles pie and bars with a
	 * matching icon, and the left go-to-today button has its visibility set later in
	 * setModePartView.
	 */
	private void setupTopPanel() {
		topPanelLabel.setVisibility(View.VISIBLE);
		topPanelButtonRight.setVisibility(View.VISIBLE);
		topPanelButtonRight.setImageResource(mActivity.getThemeAttribute(R.attr.btn_topbar_calendar));
		topPanelButtonRight.setOnClickListener(mTopPanelTimeFilterListener);
		
		topPanelButtonRight2.setVisibility(View.VISIBLE);
		topPanelButtonRight2.setImageResource(mActivity.getThemeAttribute(chartsMode == CHART_MODE_PIE ? R.attr.btn_topbar_pie : R.attr.btn_topbar_chart));
		topPanelButtonRight2.setOnClickListener(mTopPanelModeListener);
		
		topPanelButtonLeft1.setImageResource(mActivity.getThemeAttribute(R.attr.btn_topbar_gototoday));
		topPanelButtonLeft1.setOnClickListener(mTopPanelGoToTodayListener);
	}
	
	/**
	 * The dialog's enabled flag picks the pie. Filter modes 0 to 2 are saved as coverage and the
	 * screen is rebuilt; 3 opens the custom range dialog, which saves coverage 3 only after a
	 * valid range.
	 */
	private View.OnClickListener mTopPanelTimeFilterListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			TimeFilterDialog filterDialog = new TimeFilterDialog(mActivity, false, chartsMode == CHART_MODE_PIE, settingChartsCoverage);
			filterDialog.setDialogResult(new TimeFilterDialog.TimeFilterDialogListener() {
				@Override
				public void onClick(int filterMode, boolean enabled) {
					chartsMode = enabled ? CHART_MODE_PIE : CHART_MODE_BAR;
					final Settings set = Settings.getInstance(mActivity);
					set.dict.put("charts_mode", chartsMode);
					set.save();
					
					if(filterMode != 3) {
						settingChartsCoverage = filterMode;
						set.dict.put("charts_coverage", settingChartsCoverage);
						set.save();
						// setMode refreshes the current views and updateLayout then rebuilds on a
						// fresh layout, so the data is fetched twice.
						setMode(mode);
						updateLayout();
					} else {
						showCustomDatesTabletDialog();
					}
				}
			});
			filterDialog.show();
		}
	};
	
	private View.OnClickListener mTopPanelModeListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Flips between the two modes, saves the result and updates the icon before the
			// rebuild.
			chartsMode = (chartsMode == CHART_MODE_PIE) ? CHART_MODE_BAR : CHART_MODE_PIE;
			final Settings set = Settings.getInstance(mActivity);
			set.dict.put("charts_mode", chartsMode);
			set.save();
			
			topPanelButtonRight2.setImageResource(mActivity.getThemeAttribute(chartsMode == CHART_MODE_PIE ? R.attr.btn_topbar_pie : R.attr.btn_topbar_chart));
			updateLayout();
		}
	};
	
	/**
	 * Resets the base date to now and the offset to 0, then rebuilds.
	 */
	private View.OnClickListener mTopPanelGoToTodayListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			calendar = Calendar.getInstance();
			currentPosition = 0;	
			updateLayout();
		}
	};
	
	/**
	 * The highlighted row is the one whose IDS entry equals IDtoHL, or -1 when none matches. A
	 * list of two captions uses plain rows instead of radio rows.
	 */
	public void showChartsCoveragePopup(int title, int[] captionIDS, int[] IDS, int IDtoHL) {
		String[] items = new String[captionIDS.length];
		int selected = -1;
		for (int i = 0; i < items.length; i++) {
			items[i] = mActivity.getString(captionIDS[i]);
			if(IDtoHL == IDS[i]) {
				selected = i;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(title);
		final ListView modeList = new ListView(mActivity);
		modeList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		int layoutID;
		if(captionIDS.length == 2)
			layoutID = android.R.layout.simple_list_item_1;
		else
			layoutID = android.R.layout.simple_list_item_single_choice;
		ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(mActivity, layoutID, android.R.id.text1, items) {
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				return v;
			}
		};
		modeList.setAdapter(modeAdapter);
		modeList.setCacheColorHint(Color.TRANSPARENT);
		modeList.setItemChecked(selected, true);
		modeList.setSelection(selected);
		builder.setView(modeList);
		final AlertDialog alert = builder.create();
		
		modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// The tapped row index is stored directly as the coverage, so captions must be
				// ordered day, week, month, custom; row 3 opens the custom range dialog instead.
				if(position != 3) {
					settingChartsCoverage = position;
					final Settings set = Settings.getInstance(mActivity);
					set.dict.put("charts_coverage", settingChartsCoverage);
					set.save();
					setMode(mode);
					updateLayout();
				} else {
					showCustomDatesDialog();
				}
				// The dialog closes after any choice.
				if(alert != null) {
					alert.cancel();
				}
			}
			
		});
		
		if (alert != null)
			alert.show();
	}
	
	/**
	 * Phone version of the range picker; both versions end in updateChartsWithCustomDates.
	 */
	private void showCustomDatesDialog() {
		DateRangeDialog dateDialog = new DateRangeDialog(mActivity, new DateRangeDialog.DateRangeDialogListener() {
			@Override
			public void onClick(Date from, Date to) {
				updateChartsWithCustomDates(from, to);
			}
		});
		dateDialog.setPositiveButton();
		dateDialog.setNegativeButton();
		dateDialog.show();
	}
	
	/**
	 * Tablet range picker; cancel only dismisses it and keeps the current coverage.
	 */
	private void showCustomDatesTabletDialog() {
		TabletDateRangeDialog dateDialog = new TabletDateRangeDialog(mActivity);
		dateDialog.setPositiveButton(R.string.settings_set, new TabletDateRangeDialog.TabletDateRangeDialogListener() {
			@Override
			public void onClick(Date from, Date to) {
				updateChartsWithCustomDates(from, to);
			}
		});
		dateDialog.setNegativeButton(R.string.settings_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dateDialog.show();
	}
	
	/**
	 * Equal dates are accepted and give a one-day range. A reversed range shows a toast and leaves
	 * the settings as they are. The saved dates are what coverage 3 reads in
	 * getEventsDataForChart.
	 */
	private void updateChartsWithCustomDates(Date from, Date to) {
		if(from.getTime() <= to.getTime()) {
			settingChartsCoverage = 3;
			final Settings set = Settings.getInstance(mActivity);
			set.dict.put("charts_coverage", settingChartsCoverage);
			set.dict.put("charts_custom_start_date", from);
			set.dict.put("charts_custom_end_date", to);
			set.save();
			updateLayout();
		} else {
			Toast toast = Toast.makeText(mActivity.getApplicationContext(), R.string.settings_statistics_incorrect_dates, Toast.LENGTH_SHORT);
				  toast.setGravity(Gravity.CENTER, 0 , 0);
				  toast.show();
		}
	}
	
	/**
	 * Formats as "short month day, year", with month 0-based as in Calendar.
	 */
	private String formatDate(Context context, Calendar cal){
		return formatDate(context, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	}
	
	/**
	 * Date.getYear counts from 1900, so 1900 is added back.
	 */
	@SuppressWarnings("deprecation")
	private String formatDate(Context context, Date date) {
		return formatDate(context, date.getYear() + 1900, date.getMonth(), date.getDate());
	}
	
	private String formatDate(Context context, int year, int month, int day){
		return MonthConstants.getShortMonthName(context, month) + " " + day + ", " + year;
	}

	public int getCurrentPosition() {
		return currentPosition;
	}
	
	/**
	 * Returns the base date, not the shifted period: day, 0-based month, year.
	 */
	public int[] getCurrentDate() {
		return new int[] { calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR) };
	}
	
	/**
	 * Only day coverage stores a date: the shown day, base plus offset, at midnight under
	 * "current_date", which the constructor reads next time.
	 */
	public void saveCurrentDate() {
		Settings settings = Settings.getInstance(mActivity);
		if(settingChartsCoverage == 0 )
		{
			settings.dict.put("current_date", new GregorianCalendar(yearToSave, monthToSave, dayToSave, 0, 0));
			settings.save();
		}
	}
	
	/**
	 * On tablets the top panel is cleared, and the gesture detector is removed so swipes no longer
	 * reach this view.
	 */
	@Override
	public void onGone() {
		if (MainActivity.is_large_screen) {
			mActivity.getLayoutTop().removeAllViews();
		}
		mActivity.setGestureDetector(null);
	}
}
