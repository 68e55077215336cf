/*
 * Backs the task list in one of two modes: plain CalendarEvent rows, or, on large screens once a
 * CompositeCalendarEvent array is set, rows that pair a planned event with an actual one. A
 * checked array with one slot per position records checkbox state in edit mode, and it is rebuilt
 * whenever the data or the edit mode changes. getView fills a holder for the current row type and
 * calls setup3LinesTask to format the start, end and duration texts. When the adapter was built
 * from a TasksView, clicks on a composite row's actual section go to that view's move-to-actual
 * prompt.
 */
package com.jalreza.android.schedule.views;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalreza.android.schedule.Constants;
import com.jalreza.android.schedule.MainActivity;
import com.jalreza.android.schedule.data.CalendarEvent;
import com.jalreza.android.schedule.data.Category;
import com.jalreza.android.schedule.data.CompositeCalendarEvent;
import com.jalreza.android.schedulelib.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

public class TasksAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * Categories are loaded once in the constructor, so rows use that snapshot until a new adapter
	 * is made.
	 */
	private HashMap<Integer, Category> categories;
	/**
	 * Indexed by row position; a new array is made only when the count is above zero, so an empty
	 * data set keeps the previous array.
	 */
	private boolean[] checked;
	private boolean isEditing;
	private ArrayList<CalendarEvent> events;
	private CompositeCalendarEvent[] allEvents;
	private MainActivity mContext;
	private TasksView mTasksView;
	
	/**
	 * This constructor keeps the TasksView, and only with it do clicks on a row's actual section
	 * open a prompt.
	 */
	public TasksAdapter(TasksView taskView) {
		mContext = taskView.mActivity;
		mTasksView = taskView;
		mInflater = LayoutInflater.from(mContext);
		categories = mContext.getDB().getAllCategories();
	}

	/**
	 * Without a TasksView, mTasksView stays null and actualTabListener ignores clicks.
	 */
	public TasksAdapter(MainActivity context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		categories = context.getDB().getAllCategories();
	}

	public void setEvents(ArrayList<CalendarEvent> events) {
		this.events = events;
		int numTasks = events.size();
		if (numTasks > 0) {
			checked = new boolean[numTasks];
		}
		// Clearing allEvents turns composite mode off, so the list set here is what the adapter
		// shows.
		allEvents = null;
	}
	
	public void setEvents(CompositeCalendarEvent [] events) {
		if (events == null) {
			// A null array becomes an empty one, so composite mode stays on with zero rows instead
			// of falling back to the list.
			allEvents = new CompositeCalendarEvent[0];
		}
		else {
			allEvents = events;
		}
		int numTasks = allEvents.length;
		if (numTasks > 0) {
			checked = new boolean[numTasks];
		}
	}

	public void setIsEditing(boolean isEditing) {
		// Every change of edit mode also clears the selection, because checked is reallocated to
		// all false.
		this.isEditing = isEditing;
		int numTasks = getCount();
		if (numTasks > 0) {
			checked = new boolean[numTasks];
		}
	}

	public ArrayList<CalendarEvent> getCheckedEvents() {
		ArrayList<CalendarEvent> ret = new ArrayList<CalendarEvent>();
		int numItems = getCount();
		for (int i = 0; i < numItems; ++i) {
			// The cast below assumes list mode; in composite mode getCompositeCheckedEvents must
			// be used instead.
			if (checked[i]) {
				ret.add((CalendarEvent) getItem(i));
			}
		}
		return ret;
	}
	
	public ArrayList<CompositeCalendarEvent> getCompositeCheckedEvents() {
		ArrayList<CompositeCalendarEvent> ret = new ArrayList<CompositeCalendarEvent>();
		int numItems = getCount();
		for (int i = 0; i < numItems; ++i) {
			if (checked[i]) {
				CompositeCalendarEvent item = (CompositeCalendarEvent)getItem(i);
				ret.add(item);
			}
		}
		return ret;
	}

	@Override
	public int getCount() {
		return isCompositeMode() ? allEvents.length : events.size();
	}

	@Override
	public Object getItem(int item) {
		return isCompositeMode() ? allEvents[item] : events.get(item);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public boolean isCompositeMode() {
		// On small screens allEvents is ignored even when set, so getCount and getItem read the
		// list.
		return MainActivity.is_large_screen && allEvents != null;
	}
	
	
	/**
	 * These must stay within 0 to getViewTypeCount()-1 so that the ListView recycles each row only
	 * into a row of the same layout.
	 */
	final int ITEM_TYPE_USUAL = 0;
	final int ITEM_TYPE_COMPOSITE = 1;
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Every row has the same type at any one time, decided by the mode and not by the
		// position.
		return isCompositeMode() ? ITEM_TYPE_COMPOSITE : ITEM_TYPE_USUAL;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Any exception while binding a row leaves convertView as it is, or returns an empty View
		// when there was none.
		try {
			
			if (getItemViewType(position) == ITEM_TYPE_USUAL) {
				ViewHolder holder;

				// reuse convertView or inflate a new one
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.task_item, null);
					// holds references to the child views
					holder = new ViewHolder();

					holder.checkboxLayout = (LinearLayout) convertView.findViewById(R.id.checkBoxLayout);
					holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkBox1);
					holder.tvNum = (TextView) convertView.findViewById(R.id.tvNum);
					holder.tvCalendarName = (TextView) convertView.findViewById(R.id.tvCalendarName);
					holder.tvEventName = (TextView) convertView.findViewById(R.id.tvEventName);
					holder.imgSync = (ImageView) convertView.findViewById(R.id.imgSync);
					holder.imgAlarm = (ImageView) convertView.findViewById(R.id.imgAlarm);
					holder.imgNote = (ImageView) convertView.findViewById(R.id.imgNote);
					holder.tvDuration = (TextView) convertView.findViewById(R.id.tvDuration);
					holder.tvFrom = (TextView) convertView.findViewById(R.id.tvFrom);
					holder.tvTo = (TextView) convertView.findViewById(R.id.tvTo);
					holder.imgActual = (ImageView) convertView.findViewById(R.id.imgTriangle);

					convertView.setTag(holder);
				} 
				else {
					// use the pre-existing holder
					holder = (ViewHolder) convertView.getTag();
				}

				CalendarEvent event = (CalendarEvent) getItem(position);
				Category cat = categories.get(event.getCategoryId());
				if (cat == null) {
					// Events whose category id is not in the snapshot are shown with a fallback
					// category named and coloured for calendars.
					cat = new Category(Integer.MIN_VALUE, mContext.getString(R.string.category_calendars), Constants.CALENDARS_CATEGORY_COLOR);
				}
				
				holder.checkboxLayout.setVisibility(isEditing ? View.VISIBLE : View.GONE);
				if (isEditing) {
					// The checkbox is stored on its layout so layoutListener can toggle it, which
					// in turn fires mCheckListener.
					holder.checkboxLayout.setTag(holder.checkbox);
					holder.checkboxLayout.setOnClickListener(layoutListener);
				}
				// The position tag and the listener are set before setChecked, so the change it
				// fires on a recycled row writes to this row's slot and not the old one.
				holder.checkbox.setTag(Integer.valueOf(position));
				holder.checkbox.setOnCheckedChangeListener(mCheckListener);
				holder.checkbox.setChecked(checked[position]);
				
				float [] hsv = new float[3];
				Color.colorToHSV(cat.color, hsv);
				// Brightness is cut to 80 percent, for example a value of 1.0 becomes 0.8, giving
				// a darker shade for the bottom of the gradient.
				hsv[2] *= 0.8f;
				int darkColor = Color.HSVToColor(hsv); 
				holder.tvNum.setBackgroundDrawable(
						new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
								new int[] { darkColor, cat.color }));;
				holder.tvCalendarName.setText(cat.name);
				holder.tvEventName.setText(event.getDescription());
				holder.imgSync.setVisibility(event.getRepeat()!=0 ? View.VISIBLE : View.INVISIBLE);
				holder.imgAlarm.setVisibility(event.getRemindValid() ? View.VISIBLE : View.INVISIBLE);
				holder.imgNote.setVisibility((event.getNotes()!= null && event.getNotes().length() > 0) ? View.VISIBLE : View.INVISIBLE);
				// The triangle is hidden only when getIsPlanned returns -1.
				holder.imgActual.setVisibility(event.getIsPlanned()==-1 ? View.INVISIBLE : View.VISIBLE); 

				TasksAdapter.setup3LinesTask(mInflater, event, holder.tvFrom, holder.tvTo, holder.tvDuration);
			}
			else {
				ViewHolderComposite holder;

				// reuse convertView or inflate a new one
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.tablet_task_item, null);
					// holds references to the child views
					holder = new ViewHolderComposite();

					holder.checkboxLayout = (LinearLayout) convertView.findViewById(R.id.checkBoxLayout);
					holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkBox1);
					holder.tvNum = (ImageView) convertView.findViewById(R.id.tvNum);
					holder.tvCalendarName = (TextView) convertView.findViewById(R.id.tvCalendarName);
					holder.tvEventName = (TextView) convertView.findViewById(R.id.tvEventName);
					
					holder.vgPlannedFirst = convertView.findViewById(R.id.llTasksCellPlanned);
					holder.tvDurationPlanned = (TextView)holder.vgPlannedFirst.findViewById(R.id.tvDuration);
					holder.tvFromPlanned = (TextView)holder.vgPlannedFirst.findViewById(R.id.tvFrom);
					holder.tvToPlanned = (TextView)holder.vgPlannedFirst.findViewById(R.id.tvTo);
					holder.vgPlannedSecond = convertView.findViewById(R.id.llTasksCellPlannedPlaceholder);
					
					holder.vgActualFirst= convertView.findViewById(R.id.llTasksCellActual);
					holder.tvDurationActual = (TextView)holder.vgActualFirst.findViewById(R.id.tvDuration);
					holder.tvFromActual = (TextView)holder.vgActualFirst.findViewById(R.id.tvFrom);
					holder.tvToActual = (TextView)holder.vgActualFirst.findViewById(R.id.tvTo);
					holder.vgActualSecond = convertView.findViewById(R.id.llTasksCellActualPlaceholder);
					
					holder.imgSync = (ImageView) convertView.findViewById(R.id.imgSync);
					holder.imgAlarm = (ImageView) convertView.findViewById(R.id.imgAlarm);
					holder.imgNote = (ImageView) convertView.findViewById(R.id.imgNote);

					convertView.setTag(holder);
				} 
				else {
					// use the pre-existing holder
					holder = (ViewHolderComposite) convertView.getTag();
				}

				CompositeCalendarEvent event = (CompositeCalendarEvent) getItem(position);
				CalendarEvent eventPlanned = event.planned;
				CalendarEvent eventActual = event.actual;

				// The planned event is preferred for category and description, and the actual
				// event is used only when there is no planned one.
				Category cat = categories.get(eventPlanned!=null ? eventPlanned.getCategoryId() : eventActual.getCategoryId());
				if (cat == null) {
					cat = new Category(Integer.MIN_VALUE, mContext.getString(R.string.category_calendars), Constants.CALENDARS_CATEGORY_COLOR);
				}

				holder.checkboxLayout.setVisibility(isEditing ? View.VISIBLE : View.GONE);
				if (isEditing) {
					holder.checkboxLayout.setTag(holder.checkbox);
					holder.checkboxLayout.setOnClickListener(layoutListener);
				}
				holder.checkbox.setTag(Integer.valueOf(position));
				holder.checkbox.setOnCheckedChangeListener(mCheckListener);
				holder.checkbox.setChecked(checked[position]);

				holder.tvNum.setBackgroundColor(cat.color);
				holder.tvCalendarName.setText(cat.name);
				holder.tvEventName.setText(eventPlanned!=null ? eventPlanned.getDescription() : eventActual.getDescription());
				
				if (eventPlanned!=null) {
					holder.imgSync.setVisibility(eventPlanned.getRepeat()!=0 ? View.VISIBLE : View.INVISIBLE);
					holder.imgAlarm.setVisibility(eventPlanned.getRemindValid() ? View.VISIBLE : View.INVISIBLE);
					holder.imgNote.setVisibility((eventPlanned.getNotes()!= null && eventPlanned.getNotes().length() > 0) ? View.VISIBLE : View.INVISIBLE);
				}
				else {
					// With only an actual event, the repeat and alarm icons stay hidden and only
					// the note icon depends on the data.
					holder.imgSync.setVisibility(View.INVISIBLE);
					holder.imgAlarm.setVisibility(View.INVISIBLE);
					holder.imgNote.setVisibility((eventActual.getNotes()!= null && eventActual.getNotes().length() > 0) ? View.VISIBLE : View.INVISIBLE);
				}

				if (eventPlanned!=null) {
					TasksAdapter.setup3LinesTask(mInflater, eventPlanned, holder.tvFromPlanned, holder.tvToPlanned, holder.tvDurationPlanned);
					// A planned event with neither a valid start nor a valid end shows the
					// placeholder instead of its time texts.
					if (eventPlanned.getStartValid() || eventPlanned.getEndValid()) {
						holder.vgPlannedFirst.setVisibility(View.VISIBLE);
						holder.vgPlannedSecond.setVisibility(View.GONE);
					}
					else {
						holder.vgPlannedFirst.setVisibility(View.GONE);
						holder.vgPlannedSecond.setVisibility(View.VISIBLE);
					}
				}
				else {
					// A blank CalendarEvent rewrites the planned texts so a recycled row does not
					// keep another event's times, even though that section stays hidden.
					TasksAdapter.setup3LinesTask(mInflater, new CalendarEvent(), holder.tvFromPlanned, holder.tvToPlanned, holder.tvDurationPlanned);
					holder.vgPlannedFirst.setVisibility(View.GONE);
					holder.vgPlannedSecond.setVisibility(View.VISIBLE);
				}
				if (eventActual!=null) {
					holder.vgActualFirst.setVisibility(View.VISIBLE);
					holder.vgActualSecond.setVisibility(View.GONE);

					TasksAdapter.setup3LinesTask(mInflater, eventActual, holder.tvFromActual, holder.tvToActual, holder.tvDurationActual);
				}
				else {
					holder.vgActualFirst.setVisibility(View.GONE);
					holder.vgActualSecond.setVisibility(View.VISIBLE);
				}

				// The position tag lets actualTabListener find the composite item on click,
				// whether the times or the placeholder are visible.
				holder.vgActualFirst.setTag(new Integer(position));
				holder.vgActualFirst.setOnClickListener(actualTabListener);
				
				holder.vgActualSecond.setTag(new Integer(position));
				holder.vgActualSecond.setOnClickListener(actualTabListener);
			}
		}
		catch (Exception e) {
			if (convertView == null) {
				convertView = new View(mInflater.getContext());
			}
		}
		
		return convertView;
	}

	private CompoundButton.OnCheckedChangeListener mCheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int tag = (Integer) buttonView.getTag();
			// The position comes from the tag set in getView, and the slot is valid as long as
			// checked was sized for the current data.
			checked[tag] = isChecked;
		}
	};
	
	private View.OnClickListener layoutListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CheckBox checkbox = (CheckBox) v.getTag();
			checkbox.setChecked(!checkbox.isChecked());
		}
	};
	
	private View.OnClickListener actualTabListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			int pos = (Integer)v.getTag();
			// This listener is only attached to composite rows, so the cast holds.
			CompositeCalendarEvent event = (CompositeCalendarEvent)getItem(pos);

			if (mTasksView != null) {
				if (event.actual == null) {
					mTasksView.showMoveToActualPrompt(event.planned, null);
				}
				else {
					mTasksView.showMoveToActualPrompt(event.planned, event.actual);
				}
			}
		}
	};
	
	class ViewHolder {
		LinearLayout checkboxLayout;
		CheckBox checkbox;
		TextView tvNum;
		TextView tvCalendarName;
		TextView tvEventName;
		ImageView imgSync;
		ImageView imgAlarm;
		ImageView imgNote;
		TextView tvDuration;
		TextView tvFrom;
		TextView tvTo;
		ImageView imgActual;
	}

	public class ViewHolderComposite {
		LinearLayout checkboxLayout;
		CheckBox checkbox;
		ImageView tvNum;
		TextView tvCalendarName;
		TextView tvEventName;
		
		public View vgPlannedFirst;
		public TextView tvDurationPlanned;
		public TextView tvFromPlanned;
		public TextView tvToPlanned;
		public View vgPlannedSecond;
		
		public View vgActualFirst;
		public TextView tvDurationActual;
		public TextView tvFromActual;
		public TextView tvToActual;
		public View vgActualSecond;
		
		ImageView imgSync;
		ImageView imgAlarm;
		ImageView imgNote;
	}
	
	/**
	 * The inflater is used only for its Context, which decides between the 24-hour and the
	 * 12-hour-with-marker format. Each of the three texts is always made visible and shows the
	 * time_invalid string when its value is not valid.
	 */
	public static void setup3LinesTask(LayoutInflater mInflater, CalendarEvent event, TextView tvFrom, TextView tvTo, TextView tvDuration) {
		long lStartDate = event.getStartDate();
		long lEndDate = event.getEndDate();
		TimeZone timeZone = TimeZone.getDefault();
		Calendar calendar = Calendar.getInstance(timeZone);
		String formatString;
		if (DateFormat.is24HourFormat(mInflater.getContext())) {
			formatString = "kk:mm";
		} else {
			formatString = "hh:mm a";
		}
		if (event.getStartValid()) {
			calendar.setTimeInMillis(lStartDate);
			tvFrom.setText(DateFormat.format(formatString, calendar.getTime()));
			tvFrom.setVisibility(View.VISIBLE);
		} else {
			tvFrom.setText(R.string.time_invalid);
			tvFrom.setVisibility(View.VISIBLE);
		}
		if (event.getEndValid()) {
			calendar.setTimeInMillis(lEndDate);
			tvTo.setText(DateFormat.format(formatString, calendar.getTime()));
			tvTo.setVisibility(View.VISIBLE);
		} else {
			tvTo.setText(R.string.time_invalid);
			tvTo.setVisibility(View.VISIBLE);
		}
		// Duration is the wall-clock difference of hour and minute only, and dates are ignored.
		// For example, a start at 22:45 and an end at 01:10 give minutes 10-45=-35, so 25, and
		// hours 1-22-1=-22, so 2, shown as "02:25". Equal times show "00:00", and spans of a day
		// or more lose whole days.
		if (event.getStartValid() && event.getEndValid()) {
			calendar.setTimeInMillis(lEndDate);
			int endHour = calendar.get(Calendar.HOUR_OF_DAY);
			int endMinute = calendar.get(Calendar.MINUTE);
			calendar.setTimeInMillis(lStartDate);
			int startHour = calendar.get(Calendar.HOUR_OF_DAY);
			int startMinute = calendar.get(Calendar.MINUTE);
			int dMinutes = endMinute - startMinute;
			int dHours = endHour - startHour;
			if(dMinutes < 0){
				dMinutes += 60;
				dHours--;
			}
			if(dHours < 0){
				dHours += 24;
			}
			String duration;
			duration = String.format("%02d:%02d", dHours, dMinutes);
			tvDuration.setText(duration);
			tvDuration.setVisibility(View.VISIBLE);
		} else {
			tvDuration.setText(R.string.time_invalid);
			tvDuration.setVisibility(View.VISIBLE);
		}
	}
}
