/*
 * Keeps a list of CalendarEvent objects as an inbox stored in Settings under the key "12345678".
 * One cached instance per Context loads the list when it is created. setInbox and cleanInbox
 * replace the list in memory and save it at once, and isEmpty treats a missing list as empty.
 */
package com.jalreza.android.schedule.service;

import android.content.Context;

import com.jalreza.android.schedule.data.CalendarEvent;
import com.jalreza.android.schedule.data.Settings;

import java.util.ArrayList;

public class InboxManager {
	private static InboxManager instance;
	
	private Context mActivity;
	private ArrayList<CalendarEvent> inboxData;
	
	@SuppressWarnings("unchecked")
	private InboxManager(Context context) {
		mActivity = context;
		// With no saved entry this is null, and it stays null until setInbox runs.
		inboxData = (ArrayList<CalendarEvent>) Settings.getInstance(context).getObject("12345678", null);
	}
	
	public static InboxManager getInstance(Context context) {
		if (instance != null && context != instance.mActivity) {
			instance = null;
		}
		instance = instance != null ? instance : new InboxManager(context);
		
		return instance;
	}
	
	public void setInbox(ArrayList<CalendarEvent> tempData) {
		inboxData = tempData;
		Settings settings = Settings.getInstance(mActivity);
		settings.dict.put("12345678", inboxData);
		settings.save();
	}
	
	/**
	 * Returns the list itself. Changes made to it are saved only when it is passed back through
	 * setInbox.
	 */
	public ArrayList<CalendarEvent> getInbox() {
		return inboxData;
	}

	public void cleanInbox() {
		setInbox(new ArrayList<CalendarEvent>());
	}
	
	public boolean isEmpty() {
		return inboxData == null || inboxData.isEmpty();
	}
	
	
}
