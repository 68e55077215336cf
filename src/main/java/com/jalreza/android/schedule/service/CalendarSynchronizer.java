package com.jalreza.android.schedule.service;

import android.content.Context;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialRefreshListener;
import com.google.api.client.auth.oauth2.TokenErrorResponse;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.auth.oauth2.draft10.AccessTokenResponse;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.CalendarList;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.Events;
import com.jalreza.android.schedule.GoogleAuthDialog;
import com.jalreza.android.schedule.data.CalendarEvent;
import com.jalreza.android.schedule.data.Category;
import com.jalreza.android.schedule.data.DbWork;
import com.jalreza.android.schedule.data.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Two-way sync with Google Calendar through the Calendar v3 client, using the token that
 * GoogleAuthDialog stores in Settings under "settings_calendar_access_token". An expired access
 * token is renewed with the refresh token and saved back.
 */
public class CalendarSynchronizer {
	private static CalendarSynchronizer instance;
	private Context context;
	
	private CalendarSynchronizer(Context context) {
		this.context = context;
	}
	
	/**
	 * One shared instance. A call with a different Context replaces it.
	 */
	public static CalendarSynchronizer getInstance(Context context) {
		if (instance != null && context != instance.context) {
			instance = null;
		}
		instance = instance != null ? instance : new CalendarSynchronizer(context);
		
		return instance;
	}
	
	public static void clearInstance() {
		instance = null;
	}
	
	/**
	 * True only when the stored token has both an access and a refresh token.
	 */
	public boolean isAccessTokenEnable() {
		AccessTokenResponse accessTokenResponse = (AccessTokenResponse)Settings.getInstance(context).getObject("settings_calendar_access_token");
		return accessTokenResponse != null && !accessTokenResponse.isEmpty() &&
				accessTokenResponse.accessToken != null && accessTokenResponse.accessToken.length() > 0 &&
				accessTokenResponse.refreshToken != null && accessTokenResponse.refreshToken.length() > 0;
	}
	
	public void clearAccessToken() {
		Settings settings = Settings.getInstance(context);
		settings.dict.remove("settings_calendar_access_token");
		settings.save();
	}
	
	private Calendar getService() {
		final Settings settings = Settings.getInstance(context);
		final AccessTokenResponse token = (AccessTokenResponse)settings.getObject("settings_calendar_access_token");
		NetHttpTransport transport = new NetHttpTransport();
		GsonFactory jsonFactory = GsonFactory.getDefaultInstance();
		
		Credential credential = new Credential.Builder(BearerToken.authorizationHeaderAccessMethod())
				.setTransport(transport)
				.setJsonFactory(jsonFactory)
				.setTokenServerEncodedUrl(GoogleAuthDialog.TOKEN_URL)
				.setClientAuthentication(new ClientParametersAuthentication(GoogleAuthDialog.CLIENT_ID, GoogleAuthDialog.CLIENT_SECRET))
				.addRefreshListener(new CredentialRefreshListener() {
					@Override
					public void onTokenResponse(Credential credential, TokenResponse tokenResponse) {
						token.accessToken = tokenResponse.getAccessToken();
						settings.save();
					}
					
					@Override
					public void onTokenErrorResponse(Credential credential, TokenErrorResponse tokenErrorResponse) {
					}
				})
				.build();
		credential.setAccessToken(token.accessToken);
		credential.setRefreshToken(token.refreshToken);
		
		return new Calendar.Builder(transport, jsonFactory, credential).setApplicationName(context.getPackageName()).build();
	}
	
	/**
	 * Stores the account (the id of the primary calendar, its e-mail) under
	 * SETTINGS_SERVICES_SYNC_GCAL_LOGIN. False when no primary calendar is listed.
	 */
	public boolean initAccount() throws IOException {
		for (CalendarListEntry entry : getCalendars()) {
			if (Boolean.TRUE.equals(entry.getPrimary())) {
				Settings settings = Settings.getInstance(context);
				settings.dict.put("SETTINGS_SERVICES_SYNC_GCAL_LOGIN", entry.getId());
				settings.save();
				return true;
			}
		}
		return false;
	}
	
	public ArrayList<CalendarListEntry> getCalendars() throws IOException {
		ArrayList<CalendarListEntry> result = new ArrayList<CalendarListEntry>();
		Calendar service = getService();
		String pageToken = null;
		do {
			CalendarList list = service.calendarList().list().setPageToken(pageToken).execute();
			if (list.getItems() != null) {
				result.addAll(list.getItems());
			}
			pageToken = list.getNextPageToken();
		} while (pageToken != null);
		
		return result;
	}
	
	/**
	 * Calendars by id, with the primary one also under its alias "primary".
	 */
	private HashMap<String, CalendarListEntry> mapCalendars(List<CalendarListEntry> calendars) {
		HashMap<String, CalendarListEntry> map = new HashMap<String, CalendarListEntry>();
		for (CalendarListEntry entry : calendars) {
			map.put(entry.getId(), entry);
			if (Boolean.TRUE.equals(entry.getPrimary())) {
				map.put("primary", entry);
			}
		}
		return map;
	}
	
	private String getCurrentCalendarId() {
		return Settings.getInstance(context).getObject("SETTINGS_SERVICES_SYNC_GCAL_CURRENT_ID", "primary").toString();
	}
	
	/**
	 * Events from the start date on, of the current calendar and the secondary ones, each tagged
	 * with its calendar.
	 */
	public ArrayList<CalendarEvent> downloadEvents(Date from, ArrayList<CalendarListEntry> calendars) throws Exception {
		Settings settings = Settings.getInstance(context);
		HashMap<String, CalendarListEntry> map = mapCalendars(calendars);
		
		LinkedHashSet<String> ids = new LinkedHashSet<String>();
		ids.add(getCurrentCalendarId());
		if (settings.containsKey("secondary_calendars")) {
			ids.addAll((HashSet<String>)settings.getObject("secondary_calendars"));
		}
		// the alias and the real id of the primary calendar are fetched once
		LinkedHashSet<String> calendarIds = new LinkedHashSet<String>();
		for (String id : ids) {
			calendarIds.add(map.containsKey(id) ? map.get(id).getId() : id);
		}
		
		ArrayList<CalendarEvent> result = new ArrayList<CalendarEvent>();
		Calendar service = getService();
		for (String calendarId : calendarIds) {
			String pageToken = null;
			do {
				Events events = service.events().list(calendarId).setTimeMin(new DateTime(from)).setPageToken(pageToken).execute();
				if (events.getItems() != null) {
					for (Event item : events.getItems()) {
						CalendarEvent event = new CalendarEvent(item);
						event.setCalendarId(calendarId);
						event.setCalendarName(map.containsKey(calendarId) ? map.get(calendarId).getSummary() : null);
						result.add(event);
					}
				}
				pageToken = events.getNextPageToken();
			} while (pageToken != null);
		}
		
		return result;
	}
	
	private static boolean isWritable(CalendarListEntry calendar) {
		return calendar != null && ("owner".equals(calendar.getAccessRole()) || "writer".equals(calendar.getAccessRole()));
	}
	
	/**
	 * Deletes remotely the events queued in "sync_tasks_to_delete" and clears the queue, then
	 * inserts or updates the given events in their calendar (the current one when they have none;
	 * "none" and read-only calendars are skipped). The Google id, calendar and update time are
	 * written back, so the download that follows leaves these rows alone. A task whose event is
	 * gone from its calendar, and was not moved to it, is deleted here. Returns the number of
	 * events and tasks deleted and events uploaded, or -1 when the upload fails.
	 */
	public int uploadEvents(List<CalendarEvent> events) {
		int count = 0;
		DbWork db = null;
		try {
			Settings settings = Settings.getInstance(context);
			Calendar service = getService();
			HashMap<String, CalendarListEntry> map = mapCalendars(getCalendars());
			String currentId = getCurrentCalendarId();
			
			ArrayList<CalendarEvent> tasksToDelete = (ArrayList<CalendarEvent>)settings.getObject("sync_tasks_to_delete", new ArrayList<CalendarEvent>());
			// a task moved to another calendar is queued here for removal from its old one
			HashSet<String> moved = new HashSet<String>();
			for (CalendarEvent event : tasksToDelete) {
				moved.add(event.getGoogleId());
				String calendarId = event.getCalendarId() != null ? event.getCalendarId() : currentId;
				if (event.getGoogleId() == null || !isWritable(map.get(calendarId))) {
					continue;
				}
				try {
					service.events().delete(calendarId, event.getGoogleId()).execute();
					count++;
				} catch (GoogleJsonResponseException e) {
					// already deleted remotely
					if (e.getStatusCode() != 404 && e.getStatusCode() != 410) {
						throw e;
					}
				}
			}
			settings.dict.remove("sync_tasks_to_delete");
			settings.save();
			
			db = new DbWork(context);
			for (CalendarEvent event : events) {
				CalendarListEntry calendar = map.get(event.getCalendarId() != null ? event.getCalendarId() : currentId);
				if (!isWritable(calendar)) {
					continue;
				}
				Category category = db.getCategory(event.getCategoryId());
				Event remote = event.getGoogleEventObject(category != null ? category.name : null);
				
				Event saved = null;
				if (event.getGoogleId() != null) {
					try {
						saved = service.events().update(calendar.getId(), event.getGoogleId(), remote).execute();
					} catch (GoogleJsonResponseException e) {
						if (e.getStatusCode() != 404 && e.getStatusCode() != 410) {
							throw e;
						}
						// deleted there: the task leaves the phone too; moved to it: created anew
						if (!moved.contains(event.getGoogleId())) {
							db.deleteTaskWithGoogleID(event.getGoogleId());
							count++;
							continue;
						}
					}
				}
				if (saved == null) {
					saved = service.events().insert(calendar.getId(), remote.setId(null)).execute();
				}
				
				event.setGoogleId(saved.getId());
				event.setCalendarId(calendar.getId());
				event.setCalendarName(calendar.getSummary());
				if (saved.getUpdated() != null) {
					event.setCreationDate(saved.getUpdated().getValue());
				}
				db.addOrUpdateEvent(event);
				count++;
			}
		} catch (Exception e) {
			e.printStackTrace();
			count = -1;
		} finally {
			if (db != null) {
				db.closeDB();
			}
		}
		return count;
	}
}
