/*
 * Runs on each alarm broadcast. It records the firing minute, loads today's planned events from
 * the database, and sorts those whose remind, start, end or advance time falls on the current
 * minute into four lists. It then trims the lists by the user's alert settings and posts one tray
 * notification per remaining event. onReceive stores the context and intent in fields that
 * filterEvents and sendTrayNotification read, so those helpers rely on onReceive having run first.
 */
package com.jalreza.android.schedule.alarmservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.jalreza.android.schedule.MainActivity;
import com.jalreza.android.schedule.data.CalendarEvent;
import com.jalreza.android.schedule.data.DbWork;
import com.jalreza.android.schedule.data.Settings;
import com.jalreza.android.schedulelib.R;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

public class RepeatingAlarmService extends BroadcastReceiver
{
    // Options for storing variables
    public static final String GF_SETTINGS = "ScheduleProSettings";//file name
    /**
     * Under this key onReceive stores the current minute as an "HH:mm:ss" string with seconds
     * forced to zero, so every firing within one minute writes the same value.
     */
    public static final String GFS_LAST_ALARM_TIME = "LastAlarmTime";//key string

    // Custom Intent name for Alarm trigger.
 	//the Value should be unique and not matched to system intents
	public final static String CUSTOM_INTENT = "time to write";
	
    public static Handler mHandler;
    /**
     * Events whose reminder minute matches the current minute; this list and the next three are
     * replaced on every filterEvents call.
     */
    private Vector<CalendarEvent> alarmedEvents;
    private Vector<CalendarEvent> startedEvents;
    private Vector<CalendarEvent> endedEvents;
    private Vector<CalendarEvent> advancedEvents;
    public static Context mcontext = null;
    /**
     * Whether notifications carry the status-bar icon; onReceive reads it from the "task_badge"
     * setting and sendTrayNotification uses it.
     */
    boolean bAlarmTaskBadeg;
    private Intent serviceIntent;
    final CharSequence[] items = {"None", "Default sound", "Low Tone", "High Tone", "Alarm Tone", "Guitar", "Proggy", "Saxx"};
    /**
     * Indexed by the "notification_sound" setting, in step with the names above; indexes 0 and 1
     * hold 0 because "None" plays nothing and "Default sound" uses the system default instead of a
     * bundled resource.
     */
    final int notificationSounds[] = {0, 0, R.raw.alarm1, R.raw.alarm2, R.raw.alarm3, R.raw.guitar_short, R.raw.proggy, R.raw.sax};    

    @Override
    public void onReceive(Context cxt, Intent intent)
    {
    	serviceIntent = intent;
        mcontext = cxt;
        Date current = Calendar.getInstance().getTime();
        current.setSeconds(0);
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        String ts = df.format(current);
        SharedPreferences settings = cxt.getSharedPreferences(GF_SETTINGS, 0);
        settings.getString(GFS_LAST_ALARM_TIME, "00:00:00");
        SharedPreferences.Editor et = settings.edit();//saves the last alarm timestamp
        et.putString(GFS_LAST_ALARM_TIME, ts);
        et.commit();
    	DbWork dbwork = null;
		try
		{
			// If the database cannot be opened the receiver returns here, after the firing time is
			// already saved but before any notification is sent.
			dbwork = new DbWork(mcontext);
		}
		catch (Exception e)
		{
			e.printStackTrace();
	    	Log.d("dbwork","cannot create database");
	    	return;
		}
		// Midnight today to midnight tomorrow in local time gives the range for the day's planned
		// tasks; milliseconds are not cleared.
		GregorianCalendar gcal=new GregorianCalendar();
		//bounds of the current day
		gcal.set(GregorianCalendar.HOUR_OF_DAY, 0);
		gcal.set(GregorianCalendar.MINUTE, 0);
		gcal.set(GregorianCalendar.SECOND, 0);
		Date startTime=gcal.getTime();
		gcal.add(GregorianCalendar.DAY_OF_MONTH, 1);
		Date endTime=gcal.getTime();
		GregorianCalendar time = new GregorianCalendar();
		int current_hour1 = time.get(GregorianCalendar.HOUR_OF_DAY);
		int current_min = time.get(GregorianCalendar.MINUTE);
		// Minute of the day used for all matching, e.g. 14:35 gives 14*60+35 = 875.
		int currentMinutes = current_hour1 * 60 + current_min;
		// Only the first vector of the returned array is used.
		Vector<CalendarEvent> allPlannedEvents = dbwork.getPlannedTasks(startTime, endTime, false)[0];
		filterEvents(allPlannedEvents, currentMinutes);				
		// Dropping the cached instance makes getInstance reread the settings, so changes made
		// since the last firing take effect.
		Settings.clearInstance();
		Settings mSettings = Settings.getInstance(cxt);
        // Each flag defaults to true when its key has never been stored.
        boolean bAlarmTaskStart = mSettings.containsKey("task_start") ? (Boolean)mSettings.getObject("task_start") : true; 
        boolean bAlarmTaskEnd = mSettings.containsKey("task_finish") ? (Boolean)mSettings.getObject("task_finish") : true;
        bAlarmTaskBadeg = mSettings.containsKey("task_badge") ? (Boolean)mSettings.getObject("task_badge") : true;
        boolean bAlarm = mSettings.containsKey("notification_alert") ? (Boolean)mSettings.getObject("notification_alert") : true;
        
        if (!bAlarmTaskStart){
        	startedEvents.setSize(0);
        }
        if (!bAlarmTaskEnd){
        	endedEvents.setSize(0);
        }
        // Turning off notification_alert clears the advance, start and end lists but leaves
        // alarmedEvents, so explicit reminders still fire.
        if (!bAlarm){
        	advancedEvents.setSize(0);
        	startedEvents.setSize(0);        	
        	endedEvents.setSize(0);
        }
        int n = alarmedEvents.size() + startedEvents.size() + endedEvents.size() + advancedEvents.size();
        System.out.println("We have: "+ n + " alarmed items for today");
		dbwork.closeDB();
		if (n > 0){
			// Saved only when at least one notification will be posted; the flag is not reset
			// here.
			et.putBoolean("ALARM", true);
			et.commit();
			//wake the screen
		    try{
		    	PowerManager pm = (PowerManager) cxt.getSystemService(Context.POWER_SERVICE);                        	                        
		    	PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "gesund");
		        // The 20000 ms timeout lets the lock release itself, since no release call is
		        // made.
		        wl.acquire(20000);
		    }catch (Exception e) {
		    	e.printStackTrace();
			}
    		// Posting order is reminders, advance alerts, starts, then ends; each list is walked
    		// from its last element back.
    		for (int i = alarmedEvents.size() - 1; i >= 0; --i)
    			sendTrayNotification(mcontext, alarmedEvents.elementAt(i), mcontext.getString(R.string.alarm_for_task),NOTIF_REMIND);
		    for (int i = advancedEvents.size() - 1; i >= 0; --i)
    			sendTrayNotification(mcontext, advancedEvents.elementAt(i), mcontext.getString(R.string.alarm_for_task),NOTIF_ADVANCE);
    		for (int i = startedEvents.size() - 1; i >= 0; --i)
    			sendTrayNotification(mcontext, startedEvents.elementAt(i), mcontext.getString(R.string.alarm_task_started),NOTIF_STARTED);
    		for (int i = endedEvents.size() - 1; i >= 0; --i)
    			sendTrayNotification(mcontext, endedEvents.elementAt(i), mcontext.getString(R.string.alarm_task_finished),NOTIF_FINISHED);
		}
	    Log.v(this.getClass().getName(), "AlarmManger started at " + (new Timestamp(System.currentTimeMillis())).toString());
    }
	/**
	 * Recreates the four list fields and compares each event's remind, start and end minute of day
	 * with currentMinutes, so one event can enter several lists; only hour and minute are
	 * compared.
	 */
	private void filterEvents(Vector<CalendarEvent> events, int currentMinutes) {
		alarmedEvents = new Vector<CalendarEvent>();
		startedEvents = new Vector<CalendarEvent>();
		endedEvents = new Vector<CalendarEvent>();
		advancedEvents = new Vector<CalendarEvent>();
		int s;
		for (int i = events.size() - 1; i >= 0; --i)
		{
			CalendarEvent e = events.elementAt(i);
			Settings mSettings = Settings.getInstance(mcontext);
			int m = getMinutesOfDay(e.getRemindDate());
			s = getMinutesOfDay(e.getStartDate());
			int eMin = getMinutesOfDay(e.getEndDate());		
			try{
				SimpleDateFormat dfdays = new SimpleDateFormat("yyyy-MM-ddZ");
				boolean bDateOk = true;

				GregorianCalendar gcal = new GregorianCalendar();
				
				//Start date at midnight.
				gcal.setTimeInMillis(e.getStartDate());
				gcal.set(Calendar.HOUR_OF_DAY, 0);
				gcal.set(Calendar.MINUTE, 0);
				gcal.set(Calendar.SECOND, 0);
				Date startDayDate = gcal.getTime();

				//Current date ending with "00" time. 
				gcal.setTimeInMillis(System.currentTimeMillis());
				gcal.set(Calendar.HOUR_OF_DAY, 0);
				gcal.set(Calendar.MINUTE, 0);
				gcal.set(Calendar.SECOND, 0);
				Date currentDate = gcal.getTime();

				// Negative when today is earlier than the event's start day, zero on that day.
				int ctmp = currentDate.compareTo(startDayDate);
				int custAdvMin = mSettings.containsKey("notification_advance_time") ? (Integer)mSettings.getObject("notification_advance_time") : 0;				
				// Advance minute is start minute minus the user's lead time, e.g. start 09:00
				// (540) with a 15-minute lead gives 525, that is 08:45.
				int advanceMin = (s - custAdvMin); 
				//an advance time before midnight falls on the previous day,
				//so it is only valid before the start date
				if (advanceMin < 0){
					// Example: start 00:10 (10) with a 30-minute lead gives -20, wrapped to 1420
					// (23:40).
					advanceMin = 24*60 + advanceMin;
					bDateOk = false;
				}
				
				// Same-day advance times pass on any day; wrapped ones pass only while today is
				// before the start day.
				if ((ctmp < 0) || (bDateOk)){
					if (advanceMin == currentMinutes){
						//if have custom advanced alert and event the same time -> don't send advanced alert.
						if (advanceMin != s )
	 						advancedEvents.add(e);
					}
				}
				
			}
			catch (Exception exc) {
				// An error in the advance check is only printed; the remind, start and end checks
				// below still run for this event.
				exc.printStackTrace();
			}
			// Each match is gated by its valid flag, so an event whose flag is false never enters
			// that list even at a matching minute.
			if (m == currentMinutes && e.getRemindValid())
			{
				alarmedEvents.add(e);
			}
			if (s == currentMinutes && e.getStartValid())
			{
					startedEvents.add(e);
			}
			if (eMin == currentMinutes && e.getEndValid())
			{
				endedEvents.add(e);
			}
		}
	}
	/**
	 * Local clock minute of a millisecond timestamp, from 0 to 1439; seconds are dropped, so
	 * 08:45:59 gives 525.
	 */
	private int getMinutesOfDay(long timeInMilis)
	{
		GregorianCalendar time=new GregorianCalendar();
		Date dat=new Date(timeInMilis);
		time.setTime(dat);
		int hour = time.get(GregorianCalendar.HOUR_OF_DAY);
		int min = time.get(GregorianCalendar.MINUTE);
		int minutesOfDay = hour * 60 + min;
		return minutesOfDay;
	}	
	// Notification types, also used to build the notification id of a task
	final int NOTIF_STARTED = 0;
	final int NOTIF_FINISHED = 1;
	final int NOTIF_REMIND = 2;
	final int NOTIF_ADVANCE = 3;

	/**
	 * Builds and posts one notification for event e: category name from a fresh DbWork, text,
	 * timestamp, icon and sound, with a tap opening MainActivity for the event id.
	 */
	private void sendTrayNotification(Context ctx, CalendarEvent e, String title,int type)
	{
		NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		
		String appName = ctx.getString(R.string.alarm_appname);
		
		String catName = ""; 
		
		DbWork dbwork = null;
		try{
			dbwork = new DbWork(mcontext);
        	// A failed lookup leaves catName empty so only the title shows; the finally block
        	// closes the database either way.
        	catName = " (" + dbwork.getCategory(e.getCategoryId()).name+")";
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (dbwork != null)
				dbwork.closeDB();
		}
		String eventTitle = "";
		// A null or empty description falls back to the alarm_no_title string.
		if (e.getDescription() != null &&  e.getDescription().length() > 0)
			eventTitle = e.getDescription();
		else
			eventTitle = ctx.getString(R.string.alarm_no_title);
		
		final String eventDescription = eventTitle + catName;
		int alarmID = e.getId();
	
		final CharSequence mtickerText = appName;
		// Start alerts show the start time, finish alerts the end time, and reminders and advance
		// alerts the remind time.
		final long mwhen = (type == NOTIF_STARTED ? e.getStartDate() : (type == NOTIF_FINISHED ? e.getEndDate() : e.getRemindDate()));
		
		int appIcon = -1;
		if(bAlarmTaskBadeg)
			appIcon = R.drawable.icon_statusbar;
		else 
			appIcon = 0;
					
		Notification mNotification = new Notification(appIcon, mtickerText, mwhen);
		
	    Intent intent = new Intent(ctx, MainActivity.class);
	    // These extras tell MainActivity it was opened from an alert and for which event.
	    intent.putExtra("key_from_alert",new Boolean(true));
	    intent.putExtra("key_alarm_id",alarmID);	    

	    // A new request code per call keeps PendingIntents apart, since differing extras alone do
	    // not make two PendingIntents distinct.
	    int requestID = (int) System.currentTimeMillis();
	    PendingIntent contentIntent = PendingIntent.getActivity(ctx, requestID, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	    mNotification.setLatestEventInfo(ctx, appName, eventDescription, contentIntent);
	    
		mNotification.defaults |= Notification.DEFAULT_LIGHTS;		
	    mNotification.defaults |= Notification.DEFAULT_VIBRATE;
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
	    
		Settings settings = Settings.getInstance(this.mcontext);
    	boolean isPro = settings.containsKey("UPGRADED_TO_PRO") ? (Boolean)settings.getObject("UPGRADED_TO_PRO") : false;
	    // Sound is attached only for pro users; others get lights and vibration only.
	    if (isPro) {
	    	if (settings.containsKey("notification_sound")) {
		    	int selectedSound = (Integer)settings.getObject("notification_sound");
		    	// Index 1 uses the system default, values above 1 build an android.resource URI
		    	// from the raw id in notificationSounds, and 0 adds no sound.
		    	if (selectedSound == 1) {
		    		mNotification.defaults |= Notification.DEFAULT_SOUND;		    		
		    	}
		    	else if (selectedSound > 1) {
		    		mNotification.sound = 
		    				Uri.parse("android.resource://" + this.mcontext.getPackageName() + "/" + notificationSounds[selectedSound] );
		    	}
		    	else {
		    		//None selected
		    	}
	    	}
	    	else {
	    		// Pro users who never chose a sound get the system default.
	    		mNotification.defaults |= Notification.DEFAULT_SOUND;
	    	}
	    }
		
		//show the notification
	    mNotificationManager.notify(17301659 + alarmID * 4 + type, mNotification);
	    
		//cancel any notification with the request id
	    mNotificationManager.cancel(requestID);
	    
	    //stop the service for the alarm intent
	    ctx.stopService(serviceIntent);
	}

}
