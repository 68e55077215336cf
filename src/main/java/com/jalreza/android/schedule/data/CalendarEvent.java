/*
 * Holds one calendar entry: text, start, end, creation and reminder times in epoch milliseconds,
 * category, repetition settings and the Google and calendar ids. An entry can be built from
 * explicit values, from a database cursor row read by fixed column positions, or from a Google
 * Calendar Event, or copied from another entry. getGoogleEventObject turns it back into a Google
 * Event. The startValid and endValid flags record whether a time of day is known, and both
 * conversions use them to choose between timed and date-only values.
 */
package com.jalreza.android.schedule.data;

import android.database.Cursor;

import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.EventReminder;
import com.jalreza.android.schedule.service.ICalendarHelper;
import com.jalreza.android.schedule.service.TimeEncode;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarEvent implements Checkable, Serializable {

	private static final long serialVersionUID = 1L;
    /**
     * Stays -1 until an id is assigned; the Google constructor leaves it at -1.
     */
    private int id = -1;
    /**
     * Stored as an int; the Google constructor sets -1, and CompositeCalendarEvent compares this
     * value against a planned entry's id.
     */
    private int isPlanned;
    private int categoryId;
    private String description;
    private String notes;
    /**
     * Epoch milliseconds; 0 means unset, and getGoogleEventObject omits the start or end while it
     * is 0.
     */
    private long startDate;
    private long endDate;
    private long creationDate;
    /**
     * 0 means no reminder; the Google constructor derives remindValid from whether this is still
     * 0.
     */
    private long remindDate = 0L;
    /**
     * True when a time of day is known and false when only the date is; the Google constructor
     * sets these from whether the event has a dateTime or a bare date.
     */
    private boolean startValid;
    private boolean endValid;
    private boolean remindValid =false;

    private float sortKey;
    /**
     * Not filled by any constructor and not carried over by the copy constructor; only setDuration
     * sets it.
     */
    private int durationMinutes;
    private String googleId;
    private String calendarId;
    private String calendarName;
    
   // 0 - no repetition
   private int repeat;
    
   private int repeatMask;
   
   // interval - every X repeat
   private int interval;
    
   private boolean isChecked;
   /**
    * Stays -1 until set; the Google constructor sets active_from from the start day, while
    * active_to is set only by the other constructors or its setter.
    */
   private long active_from = -1;
   private long active_to   = -1;
    
    public CalendarEvent()
    {
        
    }

	public CalendarEvent(int id, int isPlanned, int categoryId, String description, String notes,
            long startDate, long endDate, long creationDate, long remindDate, boolean startValid,
            boolean endValid, boolean remindValid, float sortKey,String googleId, int repeat, int repeatMask, int interval,
            long active_from, long active_to, String calendarId, String calendarName) {
		setId(id);
		setIsPlanned(isPlanned);
		setCategoryId(categoryId);
		setDescription(description);
		setNotes(notes);
		setStartDate(startDate);
		setEndDate(endDate);
		setCreationDate(creationDate);
		setRemindDate(remindDate);
		setStartValid(startValid);
		setEndValid(endValid);
		setRemindValid(remindValid);
		setSortKey(sortKey);
		setGoogleId(googleId);
		
		setRepeat(repeat);
		setRepeatMask(repeatMask);
		setInterval(interval);
		
		this.isChecked = false;
		setActive_from(active_from);
		setActive_to(active_to);
		setCalendarId(calendarId);
		setCalendarName(calendarName);
	}

	/**
	 * Reads columns by position, so the query must return exactly this order, from 0 id through 20
	 * calendarName. Boolean flags are stored as integers and only 1 counts as true; duration is
	 * not read.
	 */
	public CalendarEvent(Cursor cursor) {
		setId(cursor.getInt( 0));
		setIsPlanned(cursor.getInt( 1));
		setCategoryId(cursor.getInt( 2));
		setDescription(cursor.getString( 3));
		setNotes(cursor.getString( 4));
		setStartDate(cursor.getLong( 5));
		setEndDate(cursor.getLong( 6));
		setCreationDate(cursor.getLong( 7));
		setRemindDate(cursor.getLong( 8));
		setStartValid(cursor.getInt( 9) == 1);
		setEndValid(cursor.getInt(10) == 1);
		setRemindValid(cursor.getInt(11) == 1);
		setSortKey(cursor.getFloat(12));
		setGoogleId(cursor.getString(13));
		
		setRepeat(cursor.getInt(14));
		setRepeatMask(cursor.getInt(15));
		setInterval(cursor.getInt(16));

		this.isChecked = false;
		setActive_from(cursor.getLong(17));
		setActive_to(cursor.getLong(18));
		setCalendarId(cursor.getString(19));
		setCalendarName(cursor.getString(20));
	
	}

    /**
     * Throws when a bare date does not parse as yyyy-MM-dd. Fields absent from the event keep
     * their defaults: no start leaves startDate 0 and active_from -1, and no end leaves endDate 0.
     */
    public CalendarEvent(com.google.api.services.calendar.model.Event event) throws Exception {
    	setIsPlanned(-1);
		setDescription(event.getSummary());
		setNotes(event.getDescription());
		setGoogleId(event.getId());
		setCategoryId(Integer.MIN_VALUE);
    	isChecked = false;
    	setCreationDate(event.getUpdated()!= null ? event.getUpdated().getValue() : 0);
        if(event.getStart() != null) {
        	GregorianCalendar cal =  new GregorianCalendar();
            if(event.getStart().getDateTime() != null) {
	            // For a timed start, active_from is the same day with hour and minute zeroed in
	            // the device time zone. Seconds and milliseconds keep their values, so a 14:30:15
	            // start gives 00:00:15.
	            setStartDate(event.getStart().getDateTime().getValue());
	            cal.setTimeInMillis(event.getStart().getDateTime().getValue());
	            cal.set(Calendar.HOUR_OF_DAY, 0);
	            cal.set(Calendar.MINUTE, 0);
	            setStartValid(true);
            } else {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                // The bare date is read as midnight in the device time zone. Hour and
                // minute are then reset in the device time zone.
                Date newDate = formatter.parse(event.getStart().getDate().toString());
	            cal.setTimeInMillis(newDate.getTime());
	            cal.set(Calendar.HOUR_OF_DAY, 0);
	            cal.set(Calendar.MINUTE, 0);
	            setStartDate(cal.getTimeInMillis());
	            setStartValid(false);
            }
            setActive_from(cal.getTimeInMillis());
        }
        if(event.getEnd() != null) {
            if(event.getEnd().getDateTime() != null) {
	            setEndDate(event.getEnd().getDateTime().getValue());
	            setEndValid(true);
            } else {
            	GregorianCalendar cal =  new GregorianCalendar();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                Date newDate = formatter.parse(event.getEnd().getDate().toString());
	            cal.setTimeInMillis(newDate.getTime());
	            // A date-only end becomes 23:59 of that date in the device time zone; seconds and
	            // milliseconds come from the parsed midnight and so are zero.
	            cal.set(Calendar.HOUR_OF_DAY, 23);
	            cal.set(Calendar.MINUTE, 59);
	            setEndDate(cal.getTimeInMillis());
	            setEndValid(false);
            }
        }

        Event.Reminders reminders = event.getReminders();
        // Reminders are computed only when a start was found. The lead time is 10 minutes unless
        // useDefault is false and a first override exists, in which case that override's minutes
        // are used.
        if (getStartDate() != 0 && reminders != null) {
        	int minutes = 10;

        	// Any exception in this block is swallowed, leaving remindDate at 0 and so no
        	// reminder.
        	try { 
	        	if(reminders.getUseDefault() != true && reminders.getOverrides() != null && 
	        			reminders.getOverrides().size() > 0 && reminders.getOverrides().get(0) != null) {
		    		minutes = reminders.getOverrides().get(0).getMinutes();
	        	}
	        	
	        	Calendar calendar = Calendar.getInstance();
		        calendar.setTimeInMillis(getStartDate());
	            int last_date = calendar.get(Calendar.DATE);

		        // Example: a 09:05 start with 10 minutes gives 08:55 on the same day, which is
		        // kept; a 00:05 start gives 23:55 the day before, so no reminder is set.
		        calendar.add(Calendar.MINUTE, -minutes);
		        // only keep the reminder if it falls on the same day as the start
		        if (last_date == calendar.get(Calendar.DATE)) {
		        	this.setRemindDate(calendar.getTimeInMillis());
		        }
        	} catch(Exception e) {
        		
        	}
        }
        
        setRemindValid(getRemindDate() == 0 ? false : true);
        // Only the first recurrence string is passed to ICalendarHelper.parseRecurence along with
        // this object; without one, repeat is reset.
        List<String> list = event.getRecurrence();
        String rule = null;
        if(list != null && list.size() > 0) {
        	rule = list.get(0);
        	ICalendarHelper.parseRecurence(this, rule);
        } else {
        	setRepeat(0);
        }
	}

	/**
	 * Builds a new Google Event from this entry's fields, setting start and end only when they are
	 * non-zero. When both valid flags are false, the timed values are replaced by date-only ones
	 * formatted in the device time zone, and the end date is taken from the unshifted end. A
	 * recurrence list is added only when createRecurence returns a rule.
	 */
	public Event getGoogleEventObject() {
		com.google.api.services.calendar.model.Event eventObject = new Event();
		
		eventObject.setDescription(getNotes());
		eventObject.setSummary(getDescription());
		eventObject.setId(getGoogleId());
		if(getStartDate() != 0) {
			eventObject.setStart(TimeEncode.getEventDateTime(getStartDate()));
		}
		
		if(getEndDate() != 0) {
			long finishtime = getEndDate();
			if(finishtime < getStartDate()) {
				// An end earlier than the start moves forward 86400000 ms, one day: a 22:00 start
				// and a 01:00 end on the same date give an end of 01:00 the next day.
				finishtime+=86400000L;
			}
			eventObject.setEnd(TimeEncode.getEventDateTime(finishtime));
		}
		
		if(getStartValid() == false && getEndValid() == false) {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			// if only date assigned
			// 1. calculate start date
			Date calendar = new Date(getStartDate());
			String startDate = formatter.format(calendar);
	        eventObject.setStart(new EventDateTime().setDate(new DateTime(startDate)));

	        // 2. calculate end date
			calendar = new Date(getEndDate());
			String endDate = formatter.format(calendar);
	        eventObject.setEnd(new EventDateTime().setDate(new DateTime(endDate)));
	        
		}
		String rule = ICalendarHelper.createRecurence(this);
		if(rule != null) {
			List<String> list = new ArrayList<String>();
		    list.add(rule);
		    eventObject.setRecurrence(list);
		}
		
		return eventObject;
	}
	/**
	 * Same steps as the overload above, plus a shared extended property mapping Category to
	 * category_name; a change to one conversion needs the same change in the other.
	 */
	public Event getGoogleEventObject(String category_name) {
		com.google.api.services.calendar.model.Event eventObject = new Event();
		
		eventObject.setDescription(getNotes());
		eventObject.setSummary(getDescription());
		
		Event.ExtendedProperties ex_event= new Event.ExtendedProperties();
		Map<String, String> map = new HashMap<String, String>();
		map.put("Category", category_name);
		ex_event.setShared(map);
		eventObject.setExtendedProperties(ex_event);
		
		eventObject.setId(getGoogleId());
		if(getStartDate() != 0) {
			eventObject.setStart(TimeEncode.getEventDateTime(getStartDate()));
		}
		
		if(getEndDate() != 0) {
			long finishtime = getEndDate();
			if(finishtime < getStartDate()) {
				finishtime+=86400000L;
			}
			eventObject.setEnd(TimeEncode.getEventDateTime(finishtime));
		}
		
		if(getStartValid() == false && getEndValid() == false) {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			// if only date assigned
			// 1. calculate start date
			Date calendar = new Date(getStartDate());
			String startDate = formatter.format(calendar);
	        eventObject.setStart(new EventDateTime().setDate(new DateTime(startDate)));

	        // 2. calculate end date
			calendar = new Date(getEndDate());
			String endDate = formatter.format(calendar);
	        eventObject.setEnd(new EventDateTime().setDate(new DateTime(endDate)));
	        
		}
		String rule = ICalendarHelper.createRecurence(this);
		if(rule != null) {
			List<String> list = new ArrayList<String>();
		    list.add(rule);
		    eventObject.setRecurrence(list);
		}
		
		return eventObject;
	}
	
	
	/**
	 * Copies every field through the main constructor; isChecked starts false again and
	 * durationMinutes is not copied, so it is 0 on the copy.
	 */
	public CalendarEvent(CalendarEvent event) {
		this(
				event.getId(),
				event.getIsPlanned(),
				event.getCategoryId(),
				event.getDescription(),
				event.getNotes(),
				event.getStartDate(),
				event.getEndDate(),
				event.getCreationDate(),
				event.getRemindDate(),
				event.getStartValid(),
				event.getEndValid(),
				event.getRemindValid(),
				event.getSortKey(),
				event.getGoogleId(),
				
				event.getRepeat(),
				event.getRepeatMask(),
				event.getInterval(),
				
				event.getActive_from(),
				event.getActive_to(),
				event.getCalendarId(),
				event.getCalendarName()
				
				
				);

	}
    
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getIsPlanned() {
		return isPlanned;
	}

	public void setIsPlanned(int is_planned) {
		this.isPlanned = is_planned;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int category_id) {
		this.categoryId = category_id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public long getStartDate() {
		return startDate;
	}

	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}

	public long getEndDate() {
		return endDate;
	}

	public void setEndDate(long endDate) {
		this.endDate = endDate;
	}

	public long getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

	public long getRemindDate() {
		return remindDate;
	}

	public void setRemindDate(long remindDate) {
		this.remindDate = remindDate;
	}

	public boolean getStartValid() {
		return startValid;
	}

	public void setStartValid(boolean startValid) {
		this.startValid = startValid;
	}

	public boolean getEndValid() {
		return endValid;
	}

	public void setEndValid(boolean endValid) {
		this.endValid = endValid;
	}

	public boolean getRemindValid() {
		return remindValid;
	}

	public void setRemindValid(boolean remindValid) {
		this.remindValid = remindValid;
	}

	public float getSortKey() {
		return sortKey;
	}

	public void setSortKey(float sortKey) {
		this.sortKey = sortKey;
	}

	public String getGoogleId() {
		return this.googleId;
	}
	
	public void setGoogleId(String googleId) {
		this.googleId = googleId;
	}
	
	public int getRepeat() {
		return repeat;
	}
	public void setRepeat(int repeat) {
		this.repeat = repeat;
	}
	public int getRepeatMask() {
		return repeatMask;
	}
	public void setRepeatMask(int repeat_mask) {
		this.repeatMask = repeat_mask;
	}
	public int getInterval() {
		return interval;
	}
	public void setInterval(int interval) {
		this.interval = interval;
	}
	/**
	 * Prints one key=value pair per line, with the four time fields shown in DateTime's string
	 * form and interval under the key parent. Duration, calendarId, calendarName and the checked
	 * flag are left out.
	 */
	@Override
	public String toString() {
		final String stDelim = "=";
		final String delim = "\n";
		String sId = "id" + stDelim + id;
		String sPlanned = delim + "isPlanned" + stDelim + isPlanned;
		String sCategoryId = delim + "categoryId" + stDelim + categoryId;
		String sDescription = delim + "description" + stDelim + description;
		String sNotes = delim + "notes" + stDelim + notes;
		String sStartDate = delim + "startDate" + stDelim + new DateTime(startDate);
		String sEndDate = delim + "endDate" + stDelim + new DateTime(endDate);
		String sCreationDate = delim + "creationDate" + stDelim + new DateTime(creationDate);
		String sRemindDate = delim + "remindDate" + stDelim + new DateTime(remindDate);
		String sStartValid = delim + "startValid" + stDelim + startValid;
		String sEndValid = delim + "endValid" + stDelim + endValid;
		String sRemindValid = delim + "remindValid" + stDelim + remindValid;
		String sSortKey = delim + "sortKey" + stDelim + sortKey;
		String sGoogleId = delim + "googleId" + stDelim + googleId;
		String sRepeat = delim + "repeat" + stDelim + repeat;
		String sRepeatMask = delim + "repeatMask" + stDelim + repeatMask;
		String sparent = delim + "parent" + stDelim + interval;
		String sactive_from = delim + "active_from" + stDelim + active_from;
		String sactive_to = delim + "active_to" + stDelim + active_to;
		
		
		
        return sId +
        		sPlanned +
        		sCategoryId +
        		sDescription +
        		sNotes +
        		sStartDate +
        		sEndDate +
        		sCreationDate +
        		sRemindDate +
        		sStartValid +
        		sEndValid +
        		sRemindValid +
        		sSortKey +
        		sGoogleId +
        		sRepeat +
        		sRepeatMask +
        		sparent +
        		sactive_from +
        		sactive_to;
	}
	
	@Override
	public boolean isChecked(){
		return isChecked;
	}
	
	@Override
	public void setChecked(boolean bIsChecked){
		isChecked = bIsChecked;
	}
	
	@Override
	public void toggleChecked(){
		isChecked = !isChecked;
	}
	
	/**
	 * The Checkable label is the description, the same text sent as the Google summary.
	 */
	@Override
	public String getLabel(){
		return description;
	}
	public long getActive_from() {
		return active_from;
	}
	public void setActive_from(long active_from) {
		this.active_from = active_from;
	}
	public long getActive_to() {
		return active_to;
	}
	public void setActive_to(long active_to) {
		this.active_to = active_to;
	}
	public void setDuration(int dur) {
		this.durationMinutes = dur;
	}
	public int getDuration() {
		return this.durationMinutes;
	}
	public String getCalendarId() {
		return calendarId;
	}
	public void setCalendarId(String calendarId) {
		this.calendarId = calendarId;
	}
	public String getCalendarName() {
		return calendarName;
	}
	public void setCalendarName(String calendarName) {
		this.calendarName = calendarName;
	}
}
