/*
 * Redraws every placed instance of the month calendar widget for the current month and year.
 * onUpdate opens one DbWork and then handles each widget id registered for this provider. For each
 * one it draws a CalendarHeader and a CalendarWidget into bitmaps, puts them in a RemoteViews,
 * links the new button to MainActivity and writes the month name and year. The database is closed
 * once, after all widgets are updated.
 */
package com.jalreza.android.schedule.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.RemoteViews;

import com.jalreza.android.schedule.MainActivity;
import com.jalreza.android.schedule.data.DbWork;
import com.jalreza.android.schedule.views.calendar.CalendarHeader;
import com.jalreza.android.schedule.views.calendar.CalendarWidget;
import com.jalreza.android.schedulelib.R;

import java.util.Calendar;

/**
 * Calendar widget provider
 */
public class CalendarWidgetProvider extends AppWidgetProvider {

	/**
	 * {@link DbWork} instance
	 */
	private DbWork dbWork;

	/**
	 * Context
	 */
	private Context ctx;

	/**
	 * Month names
	 */
	private String[] months;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		ctx = context;

		Resources res = context.getResources();
		// Calendar.MONTH is zero-based, so it indexes this array directly at the date label, e.g.
		// the third month gives 2 and months[2].
		months = res.getStringArray(R.array.month_names);

		try {
			dbWork = new DbWork(context);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);

		ComponentName thisWidget = new ComponentName(context,
				CalendarWidgetProvider.class);

		// The ids are looked up for this component instead of using the appWidgetIds argument, so
		// every placed instance is redrawn on each update.
		int[] allWidgetIds = appWidgetManager
				.getAppWidgetIds(thisWidget);

		for (int widgetId : allWidgetIds) {

			RemoteViews remoteViews = new RemoteViews(
					context.getPackageName(), R.layout.calendar_widget_layout);

			remoteViews.setInt(R.id.flCalendarWidget, "setBackgroundColor",
					Color.GRAY);

			// Header
			CalendarHeader header = new CalendarHeader(ctx);
			// The views are drawn off-screen because RemoteViews cannot carry custom views; the
			// fixed bitmap sizes, 500 by 50 and 500 by 500 pixels, set the image resolution.
			Bitmap bmHeader = Bitmap.createBitmap(500, 50,
					Config.ARGB_8888);
			Canvas cHeader = new Canvas(bmHeader);
			header.draw(cHeader);
			remoteViews.setImageViewBitmap(R.id.ivCalWidgetHeader, bmHeader);

			// Calendar
			CalendarWidget calendar = new CalendarWidget(ctx);
			// The connection must be set before draw and stays open until closeDB after the loop,
			// so all widgets share it.
			calendar.setDbWork(dbWork);
			calendar.setYearAndMonth(year, month);

			Bitmap bmCalendar = Bitmap.createBitmap(500, 500,
					Config.ARGB_8888);
			Canvas cCal = new Canvas(bmCalendar);
			calendar.draw(cCal);
			remoteViews.setImageViewBitmap(R.id.ivCalWidgetCalendar,
					bmCalendar);

			Intent addIntent = new Intent(context, MainActivity.class);
			addIntent.putExtra("key_from_widget", 0);
			// The millisecond timestamp makes the action differ from earlier intents, so with
			// request code 0 this does not match a PendingIntent made on a previous update.
			addIntent.setAction("widget"
					+ System.currentTimeMillis());

			PendingIntent pendingAddIntent = PendingIntent.getActivity(
					context, 0, addIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// NEW button
			remoteViews.setOnClickPendingIntent(R.id.ibCalendarWidgetNew,
					pendingAddIntent);

			// date
			remoteViews.setTextViewText(
					R.id.tvCalendarWidgetDate,
					months[month] + " " + year);

			appWidgetManager.updateAppWidget(widgetId, remoteViews);
		}

		dbWork.closeDB();
	}

}
