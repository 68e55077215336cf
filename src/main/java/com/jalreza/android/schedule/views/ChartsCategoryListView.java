/*
 * Shows, day by day, the tasks of one category over a date range chosen by the "charts_coverage"
 * setting (0 day, 1 week, 2 month, 3 custom), shifted by currentPosition units of that range. The
 * constructor inflates the layout and reads the base date and coverage from Settings, then
 * setupData restores category and position, binds the adapter and, when a category is set, starts
 * updateScreen. updateScreen runs loadData on an AsyncTask: it computes the range, fetches per-day
 * event vectors from db, keeps the events in the category and hands dates plus event groups to the
 * adapter on the UI thread. On large screens planned and actual tasks are merged into
 * CompositeCalendarEvent items; otherwise mode 0 picks planned tasks and any other mode actual
 * ones.
 */
package com.jalreza.android.schedule.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalreza.android.schedule.MainActivity;
import com.jalreza.android.schedule.data.CalendarEvent;
import com.jalreza.android.schedule.data.CompositeCalendarEvent;
import com.jalreza.android.schedule.data.DbWork;
import com.jalreza.android.schedule.data.Settings;
import com.jalreza.android.schedule.helpers.CompositeEventsUtils;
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

public class ChartsCategoryListView extends MiddleViewTemplate
{	
	public ListView lv;
	
	private DbWork db;
	private TasksExpandableAdapter mAdapter;
	/**
	 * Base date for every range: the stored "current_date" if present, else now.
	 */
	private Calendar calendar;
	
	/**
	 * -1 means no category; setupData then skips loading and the list stays empty.
	 */
	private int categoryId = -1;
	/**
	 * Offset in coverage units, e.g. -2 with week coverage means two weeks before the base week.
	 */
	private int currentPosition = 0;
	private int settingChartsCoverage;
	
	/**
	 * Long label built by loadData on the background thread; empty until the first load runs.
	 */
	String dateText = "";
	/**
	 * Shorter "day Month year" range label, shown in the top panel on large screens once loading
	 * finishes.
	 */
	String tabletDateText = "";
	
	public ChartsCategoryListView(MainActivity mActivity, HashMap<String,Object> bundle)
	{
		super(mActivity, 22, -1);
		
		mActivity.setMiddleView(this);
		
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// remove previous middle view:
		mActivity.getLayoutMiddle().removeAllViews();
		
		// getLayoutID picks the phone or tablet layout; it goes in at index 0 and fills the middle
		// area.
		mActivity.getLayoutMiddle().addView(inflater.inflate(MainActivity.getLayoutID(R.layout.charts_category_list, R.layout.tablet_charts_category_list), null), 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		
		if (MainActivity.is_large_screen)
		{
			layoutTopPanel();
			setupTopPanel();
		}

		Settings settings = Settings.getInstance(mActivity);
		if (settings.containsKey("current_date"))
			calendar = (GregorianCalendar)settings.getObject("current_date");
		else
			calendar = Calendar.getInstance();
		if (settings.containsKey("charts_coverage"))
			settingChartsCoverage = ((Integer)settings.dict.get("charts_coverage")).intValue();
		else
		{
			// Writing the default back means later reads find the key.
			settingChartsCoverage = 0; // Day
			settings.dict.put("charts_coverage", 0);
			settings.save();
		}
		db = mActivity.getDB();
	
			
		// Must come after db and settingChartsCoverage are set, since it can start loadData.
		setupData(bundle);
	}
	
	public void handleBackBtn()
	{
		mActivity.handleMenuItemSelection(2, null);
	}
	
	@Override
	public void onGone() 
	{
		// Only large screens fill the top layout, so only they clear it.
		if (MainActivity.is_large_screen)
			mActivity.getLayoutTop().removeAllViews();
		
		ViewGroup vgMiddle = mActivity.getLayoutMiddle();
		vgMiddle.setClickable(false);
		vgMiddle.setOnTouchListener(null);
	}
	
	public void setupData(HashMap<String,Object> bundle)
	{
		// may be from outside
		restoreState(bundle);
		
		// Without a mode in the bundle, phones list planned tasks.
		if (bundle != null && bundle.containsKey("GLOBAL_KEY_MODE"))
			mode = ((Integer)bundle.get("GLOBAL_KEY_MODE")).intValue();
		else
			mode = 0;
		
		lv = (ListView)mActivity.getLayoutMiddle().findViewById(R.id.lvCategoryList);
		
		mAdapter = new TasksExpandableAdapter(mActivity, lv);
		
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) 
			{
				// Large-screen items are composites; the start date comes from the planned part,
				// or from the actual part when there is no planned one.
				Object event = mAdapter.getItem(pos);
				Calendar c = new GregorianCalendar();
				
				if (MainActivity.is_large_screen)
				{
					CompositeCalendarEvent composite = (CompositeCalendarEvent)event;
					if (composite.planned != null)
						c.setTimeInMillis(composite.planned.getStartDate());
					else
						c.setTimeInMillis(composite.actual.getStartDate());
				}
				else
				{
					c.setTimeInMillis(((CalendarEvent)event).getStartDate());
				}
				
				mActivity.showEditScreen(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), event);
			}
		});
		
		// A transparent selector and cache hint keep the list background showing during scroll and
		// touch.
		lv.setSelector(new ColorDrawable(0));
		lv.setCacheColorHint(0);
		
		if (categoryId != -1)
		{
			updateScreen();
		}
	}
	
	private void setupTopPanel()
	{
		topPanelLabel.setVisibility(View.VISIBLE);
		// Today's date shows until onPostExecute replaces it with the range label.
		topPanelLabel.setText(MainActivity.SystemformatDate(mActivity, Calendar.getInstance().getTime()));
	}
		
	private void updateScreen()
	{
		// loadData runs in doInBackground; onPostExecute runs on the UI thread, so the label and
		// notifyDataSetChanged are touched only there.
		new AsyncTask<Void, Void, Void>()
		{
		    @Override
		    protected void onPreExecute() { }

		    @Override
		    protected Void doInBackground(Void... params)
		    {
		    	loadData();
		    	return null;
		    }
		    
		    @Override
		    protected void onPostExecute(Void param)
		    {
				if (MainActivity.is_large_screen)
					topPanelLabel.setText(tabletDateText);
				
		        mAdapter.notifyDataSetChanged();
		    }
		}.execute((Void[]) null);
	}
	
	private void loadData()
	{
		Date startTime = null, endTime = null;
		
		ArrayList<Object[]> dataList = new ArrayList<Object[]>();
		
		// Day: base date plus currentPosition days, from midnight to the next midnight; base 10
		// March with position -2 gives 8 March 00:00 to 9 March 00:00.
		if (settingChartsCoverage == 0) // Day
		{
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DATE);
			
			GregorianCalendar gcal = new GregorianCalendar(year,month,day);
			gcal.set(Calendar.HOUR_OF_DAY, 0);
			gcal.set(Calendar.MINUTE, 0);
			gcal.set(Calendar.SECOND, 0);
			
			gcal.add(Calendar.DATE, currentPosition);
			
			// DAY_OF_WEEK runs 1 to 7, so subtracting 1 gives a 0-based index.
			String d = DayOfWeekConstants.getDayName(mActivity, gcal.get(Calendar.DAY_OF_WEEK) - 1);
			dateText = (d + " - " + gcal.get(Calendar.DATE) + " " + MonthConstants.getMonthName(mActivity,gcal.get(Calendar.MONTH)) + " " + gcal.get(Calendar.YEAR));
			tabletDateText = formatDate(mActivity, gcal);
			
			startTime = gcal.getTime();
			gcal.add(Calendar.DATE, 1);
			endTime = gcal.getTime();
		}
		else if (settingChartsCoverage == 1) // Week
		{
			GregorianCalendar gcal = new GregorianCalendar();
			// clear() zeroes the time fields, so the base date stepped back to the locale's first
			// day of the week gives midnight on that day.
			gcal.clear();
			gcal.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			// Steps back to the first day of the week: a Wednesday (4) with Sunday (1) first goes
			// back (4-1+7)%7 = 3 days; with Monday (2) first, 2 days.
			gcal.add(Calendar.DATE, -((gcal.get(Calendar.DAY_OF_WEEK) - gcal.getFirstDayOfWeek() + 7) % 7));

			gcal.add(Calendar.WEEK_OF_YEAR, currentPosition);			
			
			int dayS = gcal.get(Calendar.DATE);
			int monthS = gcal.get(Calendar.MONTH);
			int yearS = gcal.get(Calendar.YEAR);
			
			startTime = gcal.getTime();
			
			// A week ahead minus one day is the last day of the week, used only for the labels.
			gcal.add(Calendar.WEEK_OF_YEAR, 1);			
			gcal.add(Calendar.DATE, -1);
			
			int dayE = gcal.get(Calendar.DATE);
			int monthE = gcal.get(Calendar.MONTH);
			int yearE = gcal.get(Calendar.YEAR);
		
			gcal.add(Calendar.DATE, 1);
			
			tabletDateText = formatDate(mActivity, yearS, monthS, dayS) + " - " + formatDate(mActivity, yearE, monthE, dayE);
			
			// The label drops repeated parts: "3 - 9 March 2024" in one month, "28 February - 5
			// March 2024" across months, both years in full across years.
			if (yearS != yearE)
				dateText = (dayS + " " + MonthConstants.getMonthName(mActivity,monthS) + " " + yearS + " - " + dayE + " " + MonthConstants.getMonthName(mActivity,monthE) + " " + yearE);
			else if (monthS != monthE)
				dateText = (dayS + " " + MonthConstants.getMonthName(mActivity,monthS) + " - " + dayE + " " + MonthConstants.getMonthName(mActivity,monthE) + " " + yearE);
			else
				dateText = (dayS + " - " + dayE + " " + MonthConstants.getMonthName(mActivity,monthE) + " " + yearE);
			
			endTime = gcal.getTime();
		}
		else if (settingChartsCoverage == 2) // Month
		{
			GregorianCalendar gcal = new GregorianCalendar();
			// After clear(), setting only month and year leaves day 1 at midnight; currentPosition
			// then moves by whole months, e.g. January plus 1 gives 1 February.
			gcal.clear();
			gcal.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
			gcal.set(Calendar.YEAR, calendar.get(Calendar.YEAR));

			gcal.add(Calendar.MONTH, currentPosition);
			
			tabletDateText = formatDate(mActivity, gcal);
			dateText = (MonthConstants.getMonthName(mActivity,gcal.get(Calendar.MONTH)) + " " + gcal.get(Calendar.YEAR));
			
			startTime = gcal.getTime();				
			// Adds days-in-month minus 1, e.g. 28 for February 2024, giving 29 February 00:00 for
			// the label; as for the week, endTime is 00:00 of the day after it.
			gcal.add(Calendar.DATE, gcal.getActualMaximum(java.util.Calendar.DAY_OF_MONTH) - 1);
			
			tabletDateText += " - " + formatDate(mActivity, gcal);
			gcal.add(Calendar.DATE, 1);
			endTime = gcal.getTime();
		}
		else if (settingChartsCoverage == 3) // Custom
		{
			Settings settings = Settings.getInstance(mActivity);
			startTime = (Date)settings.dict.get("charts_custom_start_date");
			endTime = (Date)settings.dict.get("charts_custom_end_date");
			
			// As in ChartsView, the range is counted in whole days, both ends included, and
			// currentPosition shifts both ends by that many days; endTime is 00:00 after the last day.
			int shift = (int)((endTime.getTime() - startTime.getTime()) / 86400000L + 1) * currentPosition;
			// With start 1 March and end 7 March, both at 00:00, the span is 6 whole days plus 1,
			// so position 1 gives shift 7 and the range 8 to 14 March.
			GregorianCalendar gcal = new GregorianCalendar();
			gcal.setTime(startTime);
			gcal.add(Calendar.DATE, shift);
			gcal.set(Calendar.HOUR_OF_DAY, 0);
			gcal.set(Calendar.MINUTE, 0);
			startTime = gcal.getTime();
			tabletDateText = formatDate(mActivity, gcal);
			
			gcal.setTime(endTime);
			gcal.add(Calendar.DATE, shift);
			// The label takes the shifted last day before endTime is moved on to the next
			// midnight.
			tabletDateText += " - " + formatDate(mActivity, gcal);
			gcal.set(Calendar.HOUR_OF_DAY, 0);
			gcal.set(Calendar.MINUTE, 0);
			gcal.add(Calendar.DATE, 1);
			endTime = gcal.getTime();
		}
		
		// Parallel lists: entry i of filtered_dates labels the event group at entry i of
		// filtered_events.
		Vector<String> filtered_dates = new Vector<String>();
		Vector<Vector<?>> filtered_events = new Vector<Vector<?>>();
		
		Vector[] events = null, composite_events = null;
				
		// Planned and actual arrays are combined by day index, so actual_events must have at least
		// as many day entries as events.
		if (MainActivity.is_large_screen)
		{
			events = db.getPlannedTasks(startTime, endTime);
			composite_events = new Vector[events.length];
			CompositeEventsUtils utils = new CompositeEventsUtils();
			Vector<CalendarEvent>[] actual_events = db.getTasksByDays(startTime, endTime, false, false);
			for (int j = composite_events.length - 1; j >= 0; j--)
				composite_events[j] = utils.createCompositeEvent(events[j], actual_events[j]);
		}
		else if (mode == 0)
			events = db.getPlannedTasks(startTime, endTime);
		else
			events = db.getTasksByDays(startTime, endTime, false, false);
		
		// c steps one day per array element, so element i is the day startTime plus i days and
		// labels follow that.
		GregorianCalendar c = new GregorianCalendar(TimeZone.getDefault());
		c.setTime(startTime);
		
		if (!MainActivity.is_large_screen)
		{
			for (int i = 0; i < events.length; i++)
			{
				Vector<CalendarEvent> day_events = (Vector<CalendarEvent>)events[i];
				// Days with no events, or none in the category, add nothing, but c still advances
				// below so later labels stay aligned.
				if (day_events.size() > 0)
				{
					Vector<CalendarEvent> same_category_day_events = new Vector<CalendarEvent>();
					for (CalendarEvent event : day_events)
						if (event.getCategoryId() == categoryId)
							same_category_day_events.add(event);
					
					if (same_category_day_events.size() > 0)
					{
						filtered_dates.add(formatDate(mActivity, c));
						filtered_events.add(same_category_day_events);
					}
				}
				
				c.add(GregorianCalendar.DAY_OF_MONTH, 1);
			}
		}
		else
		{
			for (int i = 0; i < composite_events.length; i++)
			{
				Vector<CompositeCalendarEvent> day_events = (Vector<CompositeCalendarEvent>)composite_events[i];
				if (day_events.size() > 0)
				{
					Vector<CompositeCalendarEvent> same_category_day_events = new Vector<CompositeCalendarEvent>();
					for (CompositeCalendarEvent event : day_events)
						if (event.getCategoryId() == categoryId)
							same_category_day_events.add(event);
					
					if (same_category_day_events.size() > 0)
					{
						filtered_dates.add(formatDate(mActivity, c));
						filtered_events.add(same_category_day_events);
					}
				}
				
				c.add(GregorianCalendar.DAY_OF_MONTH, 1);
			}
		}

		// loadData runs off the UI thread; the list's data changes on it, ahead of onPostExecute.
		if (mAdapter != null)
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					mAdapter.setData(filtered_dates, filtered_events, 0, MainActivity.is_large_screen);
				}
			});
	}
	
    /**
     * All three overloads give "day MonthName year" with a 0-based month, e.g. "5 March 2024".
     */
    private String formatDate(Context context, Calendar cal)
    {
    	return formatDate(context, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
    }
    
    private String formatDate(Context context, Date date)
    {
    	// java.util.Date counts years from 1900, hence the addition.
    	return formatDate(context, 1900 + date.getYear(), date.getMonth(), date.getDate());
    }
    
    private String formatDate(Context context, int year, int month, int day)
    {
        return day + " " + MonthConstants.getMonthName(context,month) + " " + year;
    }
	
	/**
	 * Stores the keys that setupData and restoreState read back, in a fresh map each time.
	 */
	public void saveState()
	{
	    savedState = new HashMap<String, Object>();
		savedState.put("GLOBAL_KEY_VIEW_ID", screen);
		savedState.put("GLOBAL_KEY_MODE", mode);
		savedState.put("CHARTS_KEY_CATEGORY", categoryId);
		savedState.put("CHARTS_KEY_POSITION", currentPosition);
	}
	
	/**
	 * Keys that are missing leave the current values, which start as -1 and 0.
	 */
	private void restoreState(HashMap<String,Object> bundle)
	{
		if (bundle != null && bundle.containsKey("CHARTS_KEY_CATEGORY"))
			categoryId = ((Integer)bundle.get("CHARTS_KEY_CATEGORY")).intValue();
		
		if (bundle != null && bundle.containsKey("CHARTS_KEY_POSITION"))
			currentPosition = ((Integer)bundle.get("CHARTS_KEY_POSITION")).intValue();
	}

	/**
	 * Read before the first load finishes, this returns the empty string.
	 */
	public String getDateText() {
		return dateText;
	}
}
