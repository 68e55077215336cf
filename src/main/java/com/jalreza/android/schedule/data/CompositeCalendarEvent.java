/*
 * Pairs a planned CalendarEvent with an actual one.
 */
package com.jalreza.android.schedule.data;

public class CompositeCalendarEvent {
    public CalendarEvent planned;
    public CalendarEvent actual;

    public CompositeCalendarEvent()
    {

    }
    
    public CompositeCalendarEvent(CalendarEvent planned, CalendarEvent actual) {
        this.planned = planned;
        this.actual = actual;
    }

	/**
	 * Matches when the other event's isPlanned holds the planned id; planned must not be null.
	 */
	public boolean isActiveEventSuitableForPlanned(CalendarEvent eventNotActual){
		return eventNotActual.getIsPlanned() == planned.getId();
	}
    
	/**
	 * Prefers planned's category, then actual's, else -1.
	 */
	public int getCategoryId(){
        return ((planned != null) ? planned.getCategoryId(): (actual != null ? actual.getCategoryId() : -1));
	}
}
