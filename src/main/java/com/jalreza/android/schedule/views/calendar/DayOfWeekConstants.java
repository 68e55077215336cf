/*
 * Looks up a short weekday name by index in a string-array resource; an index outside the array
 * throws ArrayIndexOutOfBoundsException.
 */
package com.jalreza.android.schedule.views.calendar;

import android.content.Context;
import android.content.res.Resources;

import com.jalreza.android.schedulelib.R;

public class DayOfWeekConstants {
	public static String getDayName(Context context, int idx)
	{
		Resources res = context.getResources();
	    String daysOfWeek[] = res.getStringArray(R.array.shortDays);	
		return daysOfWeek[idx];
	}
}
