/*
 * Fills each instance of the task widget with today's date and up to three upcoming tasks.
 * onUpdate loads categories from DbWork, along with all planned tasks from midnight today to the
 * end of December two years ahead. It flattens the tasks into one list and passes it to
 * eventsToShow, which drops ended tasks and orders the rest by start time. Each row shows a
 * description, category name and color, and start and end times from setupFromTo, or dashes when
 * there are too few tasks. onUpdate sets the ctx field that setupFromTo reads, so setupFromTo
 * relies on onUpdate having run first.
 */
package com.jalreza.android.schedule.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import com.jalreza.android.schedule.MainActivity;
import com.jalreza.android.schedule.data.CalendarEvent;
import com.jalreza.android.schedule.data.Category;
import com.jalreza.android.schedule.data.DbWork;
import com.jalreza.android.schedulelib.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Tasks widget provider
 */
public class WidgetProvider extends AppWidgetProvider {

	/**
	 * {@link DbWork} instance
	 */
	private DbWork dbWork;

	/**
	 * Context
	 */
	private Context ctx;

	/**
	 * Short month name array
	 */
	private String[] months_short;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		ctx = context;

		Resources res = context.getResources();
		months_short = res.getStringArray(R.array.month_names_short);

		try {
			dbWork = new DbWork(context);
		} catch (Exception e) {
			e.printStackTrace();
		}

		dbWork.getAllCategories();

		// get tasks
		ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();

		// Keyed by category id; each shown event's getCategoryId is looked up here for its name
		// and color.
		HashMap<Integer, Category> categories = dbWork.getAllCategories();

		Vector<CalendarEvent>[] plannedTasks = null;

		Calendar mCal = Calendar.getInstance();

		Integer mYear = mCal.get(Calendar.YEAR);
		int mMonth = mCal.get(Calendar.MONTH);
		int mDay = mCal.get(Calendar.DAY_OF_MONTH);

		// The constructor takes only the date, and with hours, minutes and seconds zeroed
		// startTime is midnight today, so tasks from earlier today are still fetched.
		GregorianCalendar gcal = new GregorianCalendar(mYear, mMonth, mDay);

		gcal.set(Calendar.HOUR_OF_DAY, 0);
		gcal.set(Calendar.MINUTE, 0);
		gcal.set(Calendar.SECOND, 0);

		Date startTime = gcal.getTime();

		// Moving to the year two ahead, then December, then its actual last day (31) gives an end
		// at midnight starting the last day of December; the zeroed time fields carry over.
		gcal.set(Calendar.YEAR, mYear + 2);
		gcal.set(Calendar.MONTH, Calendar.DECEMBER);
		int max = gcal.getActualMaximum(Calendar.DAY_OF_MONTH);
		gcal.set(Calendar.DAY_OF_MONTH, max);

		Date endTime = gcal.getTime();

		// The result is an array of vectors whose entries may be null or empty; the loop below
		// skips those while flattening.
		plannedTasks = dbWork.getPlannedTasks(startTime, endTime);

		for (Vector<CalendarEvent> evList : plannedTasks) {
			if (evList != null && evList.size() > 0) {
				events.addAll(evList);
			}
		}

		// From here events holds only unfinished tasks in ascending start order; the rows read at
		// most its first three.
		events = eventsToShow(events);

		ComponentName thisWidget = new ComponentName(context,
				WidgetProvider.class);

		int[] allWidgetIds = appWidgetManager
				.getAppWidgetIds(thisWidget);

		for (int widgetId : allWidgetIds) {

			RemoteViews remoteViews = new RemoteViews(
					context.getPackageName(), R.layout.widget_layout);

			// new task button
			Intent addIntent = new Intent(context, MainActivity.class);
			addIntent.putExtra("key_from_widget", 0);
			// A timestamped action keeps this intent from matching earlier ones, and request code
			// 0 with extra 0 separates it from the row intent.
			addIntent.setAction("widget"
					+ System.currentTimeMillis());

			PendingIntent pendingAddIntent = PendingIntent.getActivity(
					context, 0, addIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			remoteViews.setOnClickPendingIntent(R.id.ibTaskWidgetNew,
					pendingAddIntent);

			// task rows
			Intent eListIntent = new Intent(context, MainActivity.class);
			eListIntent.putExtra("key_from_widget", 2);
			eListIntent.setAction("widget"
					+ System.currentTimeMillis());

			// Request code 2 and extra 2 make this PendingIntent distinct from the new button's;
			// all three rows share this one intent.
			PendingIntent pendingEListIntent = PendingIntent.getActivity(
					context, 2, eListIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			remoteViews.setOnClickPendingIntent(R.id.llTaskWidgetFirst,
					pendingEListIntent);
			remoteViews.setOnClickPendingIntent(R.id.llTaskWidgetSecond,
					pendingEListIntent);
			remoteViews.setOnClickPendingIntent(R.id.llTaskWidgetThird,
					pendingEListIntent);

			// date
			remoteViews.setTextViewText(
					R.id.tvTaskWidgetDate,
					mDay + " " + months_short[mMonth] + "'"
							+ mYear.toString().substring(2));

			CalendarEvent ev = null;
			int listSize = events.size();

			if (listSize > 0) {
				ev = events.get(0);
			}

			// With no task only the name and category get dashes; the color and time views are not
			// set in this branch.
			if (ev == null) {
				remoteViews.setTextViewText(R.id.tvTaskWidgetFirstName, "-");
				remoteViews.setTextViewText(R.id.tvTaskWidgetFirstCategory, "-");

			} else {
				remoteViews.setTextViewText(R.id.tvTaskWidgetFirstName,
						ev.getDescription());
				remoteViews.setTextViewText(R.id.tvTaskWidgetFirstCategory,
						categories.get(ev.getCategoryId()).name);
				remoteViews.setInt(R.id.tvTaskWidgetFirstColor,
						"setBackgroundColor", categories.get(
								ev.getCategoryId()).color);
				setupFromTo(ev, remoteViews, R.id.tvTaskWidgetFirstFrom,
						R.id.tvTaskWidgetFirstTo);
			}

			// ev is reset to null when the list is too short, so a missing row falls into the dash
			// branch, e.g. with two tasks the third row shows dashes.
			if (listSize > 1) {
				ev = events.get(1);
			} else {
				ev = null;
			}

			if (ev == null) {
				remoteViews
						.setTextViewText(R.id.tvTaskWidgetSecondName, "-");
				remoteViews.setTextViewText(
						R.id.tvTaskWidgetSecondCategory, "-");

			} else {
				remoteViews.setTextViewText(R.id.tvTaskWidgetSecondName,
						ev.getDescription());
				remoteViews.setTextViewText(R.id.tvTaskWidgetSecondCategory,
						categories.get(ev.getCategoryId()).name);
				remoteViews.setInt(R.id.tvTaskWidgetSecondColor,
						"setBackgroundColor", categories.get(
								ev.getCategoryId()).color);
				setupFromTo(ev, remoteViews, R.id.tvTaskWidgetSecondFrom,
						R.id.tvTaskWidgetSecondTo);
			}

			if (listSize > 2) {
				ev = events.get(2);
			} else {
				ev = null;
			}

			if (ev == null) {
				remoteViews.setTextViewText(R.id.tvTaskWidgetThirdName, "-");
				remoteViews.setTextViewText(R.id.tvTaskWidgetThirdCategory,
						"-");

			} else {
				remoteViews.setTextViewText(R.id.tvTaskWidgetThirdName,
						ev.getDescription());
				remoteViews.setTextViewText(R.id.tvTaskWidgetThirdCategory,
						categories.get(ev.getCategoryId()).name);
				remoteViews.setInt(R.id.tvTaskWidgetThirdColor,
						"setBackgroundColor", categories
								.get(ev.getCategoryId()).color);
				setupFromTo(ev, remoteViews, R.id.tvTaskWidgetThirdFrom,
						R.id.tvTaskWidgetThirdTo);
			}

			appWidgetManager.updateAppWidget(widgetId, remoteViews);
		}

		// Closed only after every widget has been filled, because the category map and events were
		// read from this connection.
		dbWork.closeDB();
	}

	/**
	 * Setup time field
	 * 
	 * @param event
	 *            {@link CalendarEvent} instance
	 * @param remoteViews
	 *            {@link RemoteViews} instance
	 * @param idFrom
	 *            start time field resource id
	 * @param idTo
	 *            end time field resource id
	 */
	private void setupFromTo(CalendarEvent event, RemoteViews remoteViews,
			int idFrom, int idTo) {

		long lStartDate = event.getStartDate();
		long lEndDate = event.getEndDate();
		TimeZone tz = TimeZone.getDefault();
		Calendar timeCal = Calendar.getInstance(tz);
		String dateFormat;

		// The pattern follows the user's 24-hour setting: "kk:mm" for a 24-hour clock, otherwise
		// "hh:mm a" with an AM/PM marker.
		if (DateFormat.is24HourFormat(ctx)) {
			dateFormat = "kk:mm";
		} else {
			dateFormat = "hh:mm a";
		}

		// A time flagged as not valid shows the time_invalid string instead of its milliseconds;
		// timeCal, in the default time zone, is reused for start then end.
		if (event.getStartValid()) {
			timeCal.setTimeInMillis(lStartDate);
			remoteViews.setTextViewText(idFrom,
					DateFormat.format(dateFormat, timeCal.getTime()));
		} else {
			remoteViews.setTextViewText(idFrom,
					ctx.getString(R.string.time_invalid));
		}

		if (event.getEndValid()) {
			timeCal.setTimeInMillis(lEndDate);
			remoteViews.setTextViewText(idTo,
					DateFormat.format(dateFormat, timeCal.getTime()));
		} else {
			remoteViews.setTextViewText(idTo,
					ctx.getString(R.string.time_invalid));
		}

	}

	/**
	 * Get events in sorted by time order for showing it in widget
	 * 
	 * @param allEvents
	 *            all tasks
	 * @return event list
	 */
	private ArrayList<CalendarEvent> eventsToShow(
			ArrayList<CalendarEvent> allEvents) {
		ArrayList<CalendarEvent> res = new ArrayList<CalendarEvent>();

		// keep only events that are not expired
		ArrayList<CalendarEvent> eventsToMod = new ArrayList<CalendarEvent>();
		ArrayList<Long> times = new ArrayList<Long>();
		Calendar cal = Calendar.getInstance();
		for (int i = 0; i < allEvents.size(); i++) {
			CalendarEvent ev = allEvents.get(i);
			// An event is kept only if its end is strictly after now, so one ending exactly now is
			// dropped.
			if (ev.getEndDate() > cal.getTimeInMillis()) {
				eventsToMod.add(ev);
			}
		}

		// sort events by time
		for (int i = 0; i < eventsToMod.size(); i++) {
			times.add(eventsToMod.get(i).getStartDate());
		}

		// times holds one start per kept event, duplicates included, sorted ascending.
		Collections.sort(times);

		// For each of the three smallest start times, every kept event with that start is added
		// once, and contains stops repeats. Example: starts 9, 5, 5 and 7 give times 5, 5, 7, 9.
		// Pass 0 adds both events at 5, pass 1 finds them already present, and pass 2 adds the 7,
		// so 9 is never reached. Four events sharing the smallest start would all be added, so res
		// can exceed three.
		for (int i = 0; i < 3; i++) {
			// The i < times.size() bound skips passes when fewer than three events remain, e.g.
			// with one kept event only pass 0 matches anything.
			for (int j = 0; j < eventsToMod.size() && i < times.size(); j++) {
				if (eventsToMod.get(j).getStartDate() == times.get(i)
						&& res.size() < eventsToMod.size()
						&& !res.contains(eventsToMod.get(j))) {
					res.add(eventsToMod.get(j));
				}
			}
		}

		return res;
	}

}
