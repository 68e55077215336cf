/*
 * Backs a ListView of calendar list entries, one row per entry, each showing the calendar name and
 * a checkbox. Each row has two click targets, and both write to the shared Settings instance.
 * Tapping the row makes that calendar the current sync calendar, storing its id, name and access
 * role, and updates the passed-in label. Tapping the checkbox adds or removes the calendar id in
 * the stored "secondary_calendars" set. Both handlers save settings and call notifyDataSetChanged,
 * so getView runs again and redraws the pressed and checked states.
 */
package com.jalreza.android.schedule.views.settings;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.api.services.calendar.model.CalendarListEntry;
import com.jalreza.android.schedule.MainActivity;
import com.jalreza.android.schedule.data.Settings;
import com.jalreza.android.schedulelib.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Adapter for populating rows with Calendars and checkboxes in the
 * ListView for the calendars selection screen.
 *
 */
public class SyncCalendarsAdapter extends BaseAdapter {
    
    private Context          context;
    private ArrayList<CalendarListEntry> calendarListEntries;
    private LayoutInflater inflater;
    /**
     * Label supplied by the caller, outside the list, that shows the current calendar's name after
     * a row is tapped.
     */
    private TextView tvPrimaryCal;
    
    
    public SyncCalendarsAdapter(Context context, ArrayList<CalendarListEntry> calendarListEntries, TextView tvPrimaryCal) {
        this.context           = context;
        this.calendarListEntries  = calendarListEntries;
        this.tvPrimaryCal = tvPrimaryCal;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    
    @Override
    public int getCount() {
        return calendarListEntries.size();
    }

    @Override
    public Object getItem(int position) {
        return calendarListEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
    
    
    /**
     * Populate the rows in the list.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView != null && convertView.getTag() != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
           convertView = inflater.inflate(MainActivity.getLayoutID(R.layout.calendar_list_item, R.layout.tablet_calendar_list_item), parent,
                    false);
            holder = new ViewHolder();
            holder.rlCalendarsListItem   = (RelativeLayout) convertView.findViewById(R.id.rlSyncCalendarsListItem);
            holder.tvCalendarName = (TextView) convertView.findViewById(R.id.tvSyncCalendarsListItem);
            holder.cbCalendar     = (CheckBox)         convertView.findViewById(R.id.cbSyncCalendarsListItem);
            // On phones the last row gets the bottom-bar background and every other row gets the
            // middle one. This is decided only when a row is inflated.
            if (!MainActivity.is_large_screen){
            	if (position == calendarListEntries.size() - 1){
            		holder.rlCalendarsListItem.setBackgroundResource(R.drawable.bar_cat_bottom_selector);
            	}
            	else holder.rlCalendarsListItem.setBackgroundResource(R.drawable.bar_cat_middle_selector);
            }
            
            // Listeners are created once per inflated row. They read the entry index from the
            // clicked view's tag instead of capturing position, because a recycled row is later
            // bound to a different position.
            View.OnClickListener cbCalendarClickListener = new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				Set<String> secondaryCalendars = new HashSet<String>();
    				Settings settings = Settings.getInstance(context);
    				if (settings.containsKey("secondary_calendars")) 
    					secondaryCalendars = (HashSet<String>)settings.getObject("secondary_calendars");
    				Integer index = (Integer)v.getTag();
    				CalendarListEntry calendarListEntry = calendarListEntries.get(index);
    				String primaryCalId = (String)settings.getObject("SETTINGS_SERVICES_SYNC_GCAL_CURRENT_ID", "primary");
    				// The current sync calendar is compared case-insensitively against the stored
    				// id, or "primary" when none is stored. That calendar cannot be toggled here:
    				// its selection stays as it is and, if selected, its id is added to the set
    				// again.
    				if (!calendarListEntry.getId().equalsIgnoreCase(primaryCalId)){
    					calendarListEntry.setSelected(!calendarListEntry.getSelected());
    				}
    				// Example: clicking an unselected row with id "work" selects it and adds
    				// "work"; clicking again deselects it and removes "work". A set holds no
    				// duplicates, so repeated adds do no harm.
    				if (calendarListEntry.getSelected()) secondaryCalendars.add(calendarListEntry.getId());
    				else if (!calendarListEntry.getSelected() && secondaryCalendars.contains(calendarListEntry.getId())) secondaryCalendars.remove(calendarListEntry.getId());
    				settings.dict.put("secondary_calendars", secondaryCalendars);
    				settings.save();
    				notifyDataSetChanged();
    			}
    		};
            
            View.OnClickListener llCalendarClickListener = new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				Integer index = (Integer)v.getTag();
    				CalendarListEntry calendarListEntry = calendarListEntries.get(index);
    				// Tapping the row also marks the entry selected, so its checkbox shows checked
    				// after the refresh. The id is not written to "secondary_calendars" on this
    				// path.
    				calendarListEntry.setSelected(true);
    				Settings settings = Settings.getInstance(context);
    				settings.dict.put("SETTINGS_SERVICES_SYNC_GCAL_CURRENT_ID", calendarListEntry.getId());
    				settings.dict.put("SETTINGS_SERVICES_SYNC_GCAL_CURRENT_NAME", calendarListEntry.getSummary());
    				settings.dict.put("SETTINGS_SERVICES_SYNC_GCAL_ACCESS_ROLE", calendarListEntry.getAccessRole());
    				//Save setting here for selected calendar
    				settings.save();
    				tvPrimaryCal.setText(calendarListEntry.getSummary());
    				notifyDataSetChanged();
    			}
    		};
            
            holder.cbCalendar.setOnClickListener(cbCalendarClickListener);
            holder.rlCalendarsListItem.setOnClickListener(llCalendarClickListener);

            convertView.setTag(holder);
        }
        
        // Display calendar title
        CalendarListEntry calendarListEntry = (CalendarListEntry) getItem(position);
        holder.rlCalendarsListItem.setClickable(true);
        holder.rlCalendarsListItem.setFocusable(true);
        // Both click listeners read back the index stored here, so it is written on every bind,
        // not only when the row is inflated.
        holder.rlCalendarsListItem.setTag(calendarListEntries.indexOf(calendarListEntry));
        // Fallback used when no current calendar is stored; a row is highlighted only when its id
        // equals this value or the stored one.
        String primaryId = " ";
        Settings settings = Settings.getInstance(context);
        if (settings.containsKey("SETTINGS_SERVICES_SYNC_GCAL_CURRENT_ID")){
        	primaryId = settings.getObject("SETTINGS_SERVICES_SYNC_GCAL_CURRENT_ID", null).toString();
        }
        // The pressed state serves as the highlight for the current calendar and is recalculated
        // on each bind.
        holder.rlCalendarsListItem.setPressed(calendarListEntries.get(position).getId().equals(primaryId));
        holder.tvCalendarName.setText(calendarListEntry.getSummary());

        // Check / uncheck the calendar
        holder.cbCalendar.setTag(calendarListEntries.indexOf(calendarListEntry));
        holder.cbCalendar.setChecked(calendarListEntries.get(position).getSelected());

        return convertView;
    }
    
    @Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Logs every refresh, including those triggered by the row and checkbox handlers.
		Log.i("showCalendarsSelection", "notifyDataSetChanged=");
	}
    
    // The view holder
    class ViewHolder {
        RelativeLayout  rlCalendarsListItem;
        TextView        tvCalendarName;
        CheckBox        cbCalendar;
    }

}
