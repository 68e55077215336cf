/*
 * Shows a list of calendar list entries as rows, each with a checkbox and a name field, where
 * clicking either one toggles the entry's selection. A click that selects an entry clears every
 * other entry, and then the list is refreshed. Rows are recycled through a ViewHolder kept in the
 * row's tag. Each inflated row gets one click listener, which finds its entry by the index that
 * getView writes into the tags on every bind. Selection is changed in place on the list passed in,
 * so its owner sees the result.
 */
package com.jalreza.android.schedule.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.api.services.calendar.model.CalendarListEntry;
import com.jalreza.android.schedule.MainActivity;
import com.jalreza.android.schedulelib.R;

import java.util.ArrayList;

public class CalendarsAdapter extends BaseAdapter{

    private Context context;
    /**
     * Kept as the reference passed in; the click listener changes selection on these same entry
     * objects.
     */
    private ArrayList<CalendarListEntry> calendarListEntries;
    private LayoutInflater inflater;
	
	public CalendarsAdapter(Context context, ArrayList<CalendarListEntry> calendarsList) {
		calendarListEntries = calendarsList;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;		
	}
	
	public int getCount() {
		return calendarListEntries.size();
	}

	public Object getItem(int position) {
		return calendarListEntries.get(position);
	}

	/**
	 * Every row reports id 0, so ids cannot tell rows apart.
	 */
	public long getItemId(int position) {
		return 0;
	}

	class ViewHolder {
		LinearLayout llCalendarsListItem;
		EditText etCalendarName;
		CheckBox cbCalendar;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		
        ViewHolder holder;
        
        // A recycled view without a holder tag is treated as missing and a new row is inflated.
        if (convertView == null || convertView.getTag() == null) {
        	convertView = inflater.inflate(MainActivity.getLayoutID(R.layout.calendars_popup_list_item, R.layout.calendars_popup_list_item),
        			parent, false);
        	holder = new ViewHolder();
        	holder.llCalendarsListItem = (LinearLayout)convertView.findViewById(R.id.llCalendarsListItem);
        	holder.etCalendarName = (EditText)convertView.findViewById(R.id.etCalendarName);
        	holder.cbCalendar = (CheckBox)convertView.findViewById(R.id.cbCalendarsListItem);
        	
        	// The background is set only when the row is inflated: plain white on small screens,
        	// otherwise the theme's popup_middle resource, which requires context to be a
        	// MainActivity for the cast.
        	if (!MainActivity.is_large_screen) {
        		holder.llCalendarsListItem.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        	} else {
        		holder.llCalendarsListItem.setBackgroundResource(((MainActivity)context).getThemeAttribute(R.attr.popup_middle));
        	}
        	
        	// Shared by the checkbox and the name field. It reads the index from the tag of
        	// whichever view was clicked, so it stays right after the row is rebound to another
        	// entry.
        	View.OnClickListener cbCalendarClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Integer intTag = (Integer)v.getTag();
					// Toggles the entry. Only a new selection clears the others; either way the list
					// is refreshed.
					calendarListEntries.get(intTag).setSelected(!calendarListEntries.get(intTag).getSelected());
					if (calendarListEntries.get(intTag).getSelected()) {
						uncheckAllCalendars(intTag);
					}
					notifyDataSetChanged();
				}
			};
			
			holder.cbCalendar.setOnClickListener(cbCalendarClickListener);
			holder.etCalendarName.setOnClickListener(cbCalendarClickListener);
			
        	convertView.setTag(holder);
        } else
        	holder = (ViewHolder)convertView.getTag();
        
        CalendarListEntry calendar = (CalendarListEntry)getItem(position);
        
        // The name cannot take focus but stays clickable, so tapping it toggles the entry instead
        // of editing text.
        holder.etCalendarName.setFocusable(false);
        holder.etCalendarName.setText(calendar.getSummary());
        holder.etCalendarName.setClickable(true);
        // indexOf gives the first entry equal to this one, which is position unless an earlier
        // entry is equal.
        holder.etCalendarName.setTag(calendarListEntries.indexOf(calendar));
        holder.cbCalendar.setTag(calendarListEntries.indexOf(calendar));
        // Checked state is read from the model on every bind, so a recycled row does not keep the
        // old row's state.
        holder.cbCalendar.setChecked(calendarListEntries.get(position).getSelected());
        
        return convertView;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		Log.i("showCalendarsSelection", "notifyDataSetChanged=");
		
	}
	
	/**
	 * Clears selection on every entry except the one at index intEventAction; with three entries
	 * and index 1, entries 0 and 2 are cleared. indexOf is called per entry, so an entry equal to
	 * an earlier one is compared by that earlier index.
	 */
	private void uncheckAllCalendars(int intEventAction) {
		for (CalendarListEntry calendarListEntry : calendarListEntries) {
			if (calendarListEntries.indexOf(calendarListEntry) != intEventAction) {
				calendarListEntry.setSelected(false);
			}
		}
	}
	
}
