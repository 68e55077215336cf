/*
 * Converts epoch milliseconds into Google Calendar EventDateTime values in the device's default
 * time zone. A lazily created singleton also holds two date formatters, which the static
 * conversion does not use.
 */
package com.jalreza.android.schedule.service;

import android.annotation.SuppressLint;

import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.EventDateTime;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeEncode {
	private static TimeEncode instance;
	
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat mdyFormatter = new SimpleDateFormat ("EEE, MMM d, ''yy");
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat ymdFormatter = new SimpleDateFormat ("yyyy-MM-dd");

	private TimeEncode () {}
	
	public static TimeEncode getInstance() {
		// Created on first call; later calls return the same object.
		instance = instance != null ? instance : new TimeEncode();
		
		return instance;
	}
	/**
	 * Converts a time in milliseconds to an EventDateTime in the default time zone.
	 * Returns null when the time is not positive.
	 */
	public static EventDateTime getEventDateTime (long millisecond) {
		EventDateTime result = null;
		if (millisecond > 0) {
			result = new EventDateTime().setDateTime(new DateTime(new Date(millisecond), TimeZone.getDefault()));
			// The zone ID is set as well as the offset carried by the DateTime.
			result.setTimeZone(TimeZone.getDefault().getID());
		}
		return result;
	}
}
