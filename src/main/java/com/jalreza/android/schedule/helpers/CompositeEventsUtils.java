/*
 * Pairs planned calendar events with the actual events recorded against them, and fills three text
 * views with an event's start, end and duration. createCompositeEvent links an actual event to the
 * planned one whose id equals its getIsPlanned value. setup3LinesTask picks the device's 12- or
 * 24-hour format through the inflater's Context, so it needs the Context constructor.
 */
package com.jalreza.android.schedule.helpers;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jalreza.android.schedule.data.CalendarEvent;
import com.jalreza.android.schedule.data.CompositeCalendarEvent;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

public class CompositeEventsUtils {

	private LayoutInflater mInflater;

	public CompositeEventsUtils(Context context) {
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Leaves mInflater null, so an instance built this way supports only createCompositeEvent.
	 */
	public CompositeEventsUtils() {

	}

	/**
	 * Removes matched entries from the caller's actualTasks and walks both vectors from the end.
	 * Each planned event takes at most one actual; null entries are skipped, and leftovers are
	 * appended with no planned event. For planned ids [1,2] and actual getIsPlanned values [2,0],
	 * the result is (p2,a2), (p1,null), (null,a0).
	 */
	public Vector<CompositeCalendarEvent> createCompositeEvent(Vector<CalendarEvent> plannedTasks, Vector<CalendarEvent> actualTasks) {
		Vector<CompositeCalendarEvent> compositeEvents = new Vector<CompositeCalendarEvent>();

		for (int i = plannedTasks.size() - 1; i >= 0; --i) {
			CalendarEvent planned = plannedTasks.elementAt(i);
			int id = planned.getId();
			CalendarEvent actual = null;
			for (int j = actualTasks.size() - 1; j >= 0; --j) {
				if ((actualTasks.elementAt(j) != null) && (actualTasks.elementAt(j).getIsPlanned() == id)) {
					actual = actualTasks.remove(j);
					break;
				}
			}
			compositeEvents.add(new CompositeCalendarEvent(planned, actual));
		}

		for (int j = actualTasks.size() - 1; j >= 0; --j) {
			if (actualTasks.elementAt(j) != null) {
				compositeEvents.add(new CompositeCalendarEvent(null, actualTasks.elementAt(j)));
			}
		}
		return compositeEvents;
	}

	public void setup3LinesTask(CalendarEvent event, TextView tvFrom, TextView tvTo, TextView tvDuration) {

		long lStartDate = event.getStartDate();
		long lEndDate = event.getEndDate();

		TimeZone timeZone = TimeZone.getDefault();
		Calendar calendar = Calendar.getInstance(timeZone);

		String formatString;
		// kk gives hours 1 to 24; hh with a gives 1 to 12 plus an AM/PM marker.
		if (DateFormat.is24HourFormat(mInflater.getContext())) {
			formatString = "kk:mm";
		} else {
			formatString = "hh:mm a";
		}

		if (event.getStartValid()) {
			calendar.setTimeInMillis(lStartDate);
			tvFrom.setText(DateFormat.format(formatString, calendar.getTime()));
			tvFrom.setVisibility(View.VISIBLE);
		} else {
			// An invalid time still fills the text from whatever the calendar holds, and INVISIBLE
			// hides it while keeping its space in the layout.
			tvFrom.setText(DateFormat.format(formatString, calendar.getTime()));
			tvFrom.setVisibility(View.INVISIBLE);
		}

		if (event.getEndValid()) {
			calendar.setTimeInMillis(lEndDate);
			tvTo.setText(DateFormat.format(formatString, calendar.getTime()));
			tvTo.setVisibility(View.VISIBLE);
		} else {
			tvTo.setText(DateFormat.format(formatString, calendar.getTime()));
			tvTo.setVisibility(View.INVISIBLE);
		}

		// Uses only hour and minute of day, so the duration wraps within 24 hours. Start 22:45 and
		// end 01:15 give minutes -30, which becomes 30 with one hour borrowed, and hours 1 - 22 -
		// 1 = -22, which becomes 2, so the result is 02:30.
		if (event.getStartValid() && event.getEndValid()) {

			calendar.setTimeInMillis(lEndDate);
			int endHour = calendar.get(Calendar.HOUR_OF_DAY);
			int endMinute = calendar.get(Calendar.MINUTE);

			calendar.setTimeInMillis(lStartDate);

			int startHour = calendar.get(Calendar.HOUR_OF_DAY);
			int startMinute = calendar.get(Calendar.MINUTE);

			int dMinutes = endMinute - startMinute;
			int dHours = (endHour - startHour);

			if (dMinutes < 0) {
				dMinutes = 60 + dMinutes;
				dHours = dHours - 1;
			}

			if (dHours < 0) {
				dHours = dHours + 24;
			}

			String duration = String.format("%02d:%02d", dHours, dMinutes);

			tvDuration.setText(duration);
			tvDuration.setVisibility(View.VISIBLE);
		} else {
			tvDuration.setText("00:00");
			tvDuration.setVisibility(View.INVISIBLE);
		}

	}

}
