/*
 * Maps between month indexes and localized month names held in string-array resources, in both
 * full and short forms.
 */
package com.jalreza.android.schedule.views.calendar;

import android.content.Context;
import android.content.res.Resources;

import com.jalreza.android.schedulelib.R;

public class MonthConstants {
	public static String getMonthName(Context context, int idx)
	{
		Resources res = context.getResources();
	    String months[] = res.getStringArray(R.array.month_names);
	    
		return months[idx];
	}
	
	public static int getMonthIndex(Context context, String month)
	{
		Resources res = context.getResources();
	    String months[] = res.getStringArray(R.array.month_names);
	    
		// Searches from the last entry down to index 1, ignoring case; index 0 is never returned
		// as a match, so 0 also means no name matched.
		for(int i=months.length-1; i>=1; i--)
		{
			if(month.equalsIgnoreCase(months[i]))
			{
				return i;
			}
		}
		
		return 0;
	}
	
	public static String getShortMonthName(Context context, int idx)
	{
		Resources res = context.getResources();
	    String startupMessageArray[] = res.getStringArray(R.array.month_names_short);
	    

		return startupMessageArray[idx];
	}
}
