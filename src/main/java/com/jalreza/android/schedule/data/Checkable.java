package com.jalreza.android.schedule.data;

/**
 * Generic interface that provides support for checked/selected states.
 * Enables implementations to represent a checked/selected item in the collection.
 */
public interface Checkable {
	public boolean isChecked();
	public void setChecked(boolean isChecked);
	public void toggleChecked();
	/**
	 * Display text. CalendarEvent returns its description.
	 */
	public String getLabel();
}
