/*
 * Converts between a CalendarEvent's repeat fields and iCalendar RRULE strings. parseRecurence
 * reads FREQ, INTERVAL, BYDAY, BYMONTHDAY, UNTIL and COUNT into a repeat code, interval, day mask
 * and end time, and createRecurence builds a rule from the same fields. Repeat codes are 0 none, 1
 * daily, 7 weekly, 8 weekly on masked weekdays, 30 monthly, 32 monthly on masked dates, 31 monthly
 * by weekday, and 365 yearly. Both directions share WEEK_DAYS, whose index i matches mask bit i,
 * and both use getProperty to pull out a rule's values.
 */
package com.jalreza.android.schedule.service;

import com.jalreza.android.schedule.data.CalendarEvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class ICalendarHelper {
	 /**
	  * Index i is mask bit i and also Calendar.DAY_OF_WEEK minus 1, with Sunday at 0.
	  */
	 private static final String[] WEEK_DAYS = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
	 
	public static void parseRecurence(CalendarEvent calendarEvent , String recurrence) {
		if (recurrence != null && recurrence.length() > 0) {
		//RRULE:FREQ=YEARLY;UNTIL=20130421T215959Z
			String freq = getProperty(recurrence, "FREQ=");	
			// Each FREQ value maps to its base repeat code; an unknown value gives 0.
			if (freq.equals("DAILY")) {
				calendarEvent.setRepeat(1);
			} else if (freq.equals("WEEKLY")) {
				calendarEvent.setRepeat(7);
			} else if (freq.equals("MONTHLY")) {
				calendarEvent.setRepeat(30);
			} else if (freq.equals("YEARLY")) {
				calendarEvent.setRepeat(365);
			} else {
				calendarEvent.setRepeat(0);
			}
			
			// A missing or non-numeric INTERVAL makes parseInt throw; the exception is caught and
			// the event's interval is left unchanged.
			try {
				String sInterval = getProperty(recurrence, "INTERVAL=");
				Integer interval = Integer.parseInt(sInterval);
				calendarEvent.setInterval(interval);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (calendarEvent.getRepeat() == 7) {
				String daysString = getProperty(recurrence, "BYDAY=");
				if (daysString != null && daysString.length() > 0) {
					short daysMask = 0;
					String[] days = daysString.split(",");
					// BYDAY=MO,WE sets bits 1 and 3, giving mask 10. Codes with a number prefix,
					// such as 1MO, match no entry and add nothing.
					for (String day : days) {
						for (int i = 0; i < WEEK_DAYS.length; i++){
							daysMask |= WEEK_DAYS[i].equals(day) ? 1<<i: 0;
						}
					}
					// A weekly rule with BYDAY becomes code 8, even if none of its day codes
					// matched.
					calendarEvent.setRepeat(8);
					calendarEvent.setRepeatMask(daysMask);
				}
			} else if (calendarEvent.getRepeat() == 30) {
				String daysString = getProperty(recurrence, "BYMONTHDAY=");
				if (daysString != null && daysString.length() > 0) {
					int daysMask = 0;
					String[] days = daysString.split(",");
					for (String day : days) {
						try {
							int d = Integer.parseInt(day);
							// Day d sets bit d-1, as in the stored mask, so BYMONTHDAY=1,15 sets
							// bits 0 and 14. Non-numeric entries are skipped.
							daysMask |= 1<<(d - 1);
						} catch (Exception e) { continue; }
					}
					calendarEvent.setRepeat(32);
					calendarEvent.setRepeatMask(daysMask);
				}
				// BYDAY on a monthly rule switches the code to 31, overriding the 32 set from
				// BYMONTHDAY.
				String daysOfWeekString = getProperty(recurrence, "BYDAY=");
				if (daysOfWeekString != null && daysOfWeekString.length() > 0) {
					calendarEvent.setRepeat(31);
				}
			}
			
			String until = getProperty(recurrence, "UNTIL=");
			// UNTIL needs at least yyyyMMdd, and the time is read only past 12 characters. For
			// example, 20130421T215959Z gives 21:59 UTC on 2013-04-21; without a trailing Z it is
			// read in the default zone. The seconds are ignored.
			if (until != null && until.length() > 7) {
				int year, month, day, hour = 0, minute = 0;
				try {
					year = Integer.parseInt(until.substring(0, 4));
					month = Integer.parseInt(until.substring(4, 6));
					day = Integer.parseInt(until.substring(6, 8));
					if (until.length() > 12) {
						hour = Integer.parseInt(until.substring(9, 11));
						minute = Integer.parseInt(until.substring(11, 13));
					}
					GregorianCalendar cal = new GregorianCalendar(until.endsWith("Z") ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
					// Clearing first sets the seconds and milliseconds to zero.
					cal.clear();
					cal.set(year, month - 1 , day, hour, minute);
					calendarEvent.setActive_to(cal.getTimeInMillis());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// A positive COUNT overrides any UNTIL end, measured from active_from. DAILY with
			// COUNT=5 and INTERVAL=2 gives (5-1)*2 = 8 days, while the weekly, monthly and yearly
			// cases multiply the full count, so WEEKLY with COUNT=3 gives 21 days.
			String count = getProperty(recurrence, "COUNT=");
			if (count != null) {
				try {
					int iCount = Integer.parseInt(count);
					if (iCount > 0) {
						long duration = 0;
						int interval = 1;
						if (calendarEvent.getInterval() > 0) interval = calendarEvent.getInterval();
						if (calendarEvent.getRepeat() == 1) {		//Days
							duration = (iCount - 1)*interval*24L*60*60*1000;
						}
						else if (calendarEvent.getRepeat() == 7 || calendarEvent.getRepeat() == 8) { //Weeks
							duration = iCount*interval*7L*24*60*60*1000;
						}
						else if (calendarEvent.getRepeat() == 30 || 
									calendarEvent.getRepeat() == 32 || calendarEvent.getRepeat()== 31) { //Months
							duration = iCount*interval*30L*24*60*60*1000;
						}
						else if (calendarEvent.getRepeat() == 365) { //Years
							duration = iCount*interval*365L*24*60*60*1000;
						}
						if (duration != 0)
							calendarEvent.setActive_to(calendarEvent.getActive_from() + duration);
						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			calendarEvent.setRepeat(0);
		}
	}

	/**
	 * Returns null for a null event, for repeat 0, and for any code not listed below, because
	 * frequency then stays null.
	 */
	public static String createRecurence(CalendarEvent calendarEvent) {
		String frequency = null;
		String custom_rule = null;
		String result = null;
		StringBuilder daysSB = new StringBuilder();
		
		if (calendarEvent == null || calendarEvent.getRepeat() == 0) {
			return null;
		}
		
		switch (calendarEvent.getRepeat()) {
			case 1: { //Days
				frequency = "DAILY";
				break;
			} 
			case 7:  //Weeks
			case 8: {
				frequency = "WEEKLY";
				break;
			}
			case 30:  //Months
			case 32: 
			case 31: {
				frequency = "MONTHLY";
				break;
			}
			case 365: { //Years
				frequency = "YEARLY";
				break;
			}
		}
		
		if (calendarEvent.getRepeat() == 8) { //Custom weeks
			int mask = calendarEvent.getRepeatMask();
			for (int i = 0; i < 7; i++) {
				// Shift binds tighter than &, so this tests bit i; mask 10 yields BYDAY=MO,WE.
				int m = mask&1<<i;
				if (m > 0){
					daysSB.append(new StringBuilder(daysSB.length() > 0 ? "," : "").append(WEEK_DAYS[i]));
				}
			}
			if (daysSB.length() > 0) custom_rule = "BYDAY=" + daysSB.toString();
		} else if  (calendarEvent.getRepeat() == 32) {
			int mask = calendarEvent.getRepeatMask();
			for (int i  = 0; i < 32; i++) {
				if ((mask&1<<i) > 0) {
					// Bit i stands for day i+1, so bits 0 and 14 give BYMONTHDAY=1,15.
					daysSB.append(new StringBuilder(daysSB.length() > 0 ? "," : "").append(i + 1));	
				}
			}
			if (daysSB.length() > 0) custom_rule = "BYMONTHDAY=" + daysSB.toString();
		} else if (calendarEvent.getRepeat() == 31 && calendarEvent.getActive_from() > 0) {
			GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
			cal.setTimeInMillis(calendarEvent.getActive_from());
			int week_in_month = cal.get(GregorianCalendar.DAY_OF_WEEK_IN_MONTH);
			int day_idx = cal.get(GregorianCalendar.DAY_OF_WEEK) - 1;
			custom_rule = "BYDAY=" + week_in_month + WEEK_DAYS[day_idx];
		}
		
		// UNTIL is written in UTC with a trailing Z, which parseRecurence reads back as UTC.
		SimpleDateFormat dFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		dFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date = new Date();
		if (calendarEvent.getActive_to() > 0) {
			date.setTime(calendarEvent.getActive_to());
		}
		else {
			// With no end time set, UNTIL is placed ten years after the current time.
			date.setYear(date.getYear() + 10);
		}
		
		Integer interval = calendarEvent.getInterval();
		// An interval below 2, including 0 or a negative value, is written as 1.
		if (interval < 2) interval = 1;
		String add = "INTERVAL=" + interval + ";UNTIL=" + dFormat.format(date);
		
		if (frequency != null && frequency.length() > 0 &&
				custom_rule != null && custom_rule.length() > 0) {
			// Example result: RRULE:FREQ=WEEKLY;BYDAY=MO,WE;INTERVAL=1;UNTIL=20130421T215959Z.
			result = String.format("RRULE:FREQ=%s;%s;%s", frequency, custom_rule, add);
		} else if (frequency != null && frequency.length() > 0) {
			result = String.format("RRULE:FREQ=%s;%s", frequency, add);
		}
		
		return result;
	}
	
	/**
	 * Returns the text after the first match of what, up to the next ";" or the end of the string,
	 * or null when what is absent. For example, FREQ= in RRULE:FREQ=YEARLY;UNTIL=20130421T215959Z
	 * gives YEARLY.
	 */
	private static String getProperty(String from, String what) {
		String result = null;
		if (from != null && from.length() > 0 && what != null && what.length() > 0) {
			int freqPositionStart = from.indexOf(what);
			int freqPositionEnd = from.indexOf(";", freqPositionStart);
			if (freqPositionEnd < 0) freqPositionEnd = from.length();
			if (freqPositionStart >= 0 && freqPositionEnd >= 0) {
				result = from.substring(freqPositionStart + what.length(), freqPositionEnd);
			}
		}
		return result;
	}
}
