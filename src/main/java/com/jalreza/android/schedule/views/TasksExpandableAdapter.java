/*
 * Turns date groups (a vector of names parsed as "day month year", plus a parallel vector of event
 * lists) into one flat ListView list: each group gives a header row, then one row per event, or a
 * single placeholder row if it has none. updateIndexes records where each header lands in the flat
 * list, and getItemViewType, getItem and getView map a flat position back to a group and child
 * through that record. setData replaces, prepends or appends groups, recomputes the layout and
 * clears check marks; filterEvents rebuilds the data from a source given to setDataToFilter. In
 * edit mode, row checkboxes write to a per-position array, which getCheckedEvents and
 * getCompositeCheckedEvents read back.
 */
package com.jalreza.android.schedule.views;

import android.app.Activity;
import android.content.Context;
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
import android.widget.ListView;
import android.widget.TextView;

import com.jalreza.android.schedule.Constants;
import com.jalreza.android.schedule.MainActivity;
import com.jalreza.android.schedule.data.CalendarEvent;
import com.jalreza.android.schedule.data.Category;
import com.jalreza.android.schedule.data.CompositeCalendarEvent;
import com.jalreza.android.schedule.helpers.CompositeEventsUtils;
import com.jalreza.android.schedule.views.calendar.DayOfWeekConstants;
import com.jalreza.android.schedule.views.calendar.MonthConstants;
import com.jalreza.android.schedulelib.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;

public class TasksExpandableAdapter extends BaseAdapter {

	/**
	 * Flat position of each group's header, in group order. Groups with 2, 0 and 3 events give [0,
	 * 3, 5] and numItems 9.
	 */
	private ArrayList<Integer> sectionsIndexes;
	/**
	 * One flag per flat position, headers and placeholders included. setData and setIsEditing
	 * replace it with an all-false array only when there is at least one row.
	 */
	private boolean[] checked;
	private int numItems;
	private int numSections;

	/**
	 * ListView uses these values as recycling buckets, so they must stay in
	 * 0..getViewTypeCount()-1.
	 */
	final int TYPE_SECTION = 0;
	final int TYPE_TASK = 1;
	final int TYPE_EMPTY_TASK = 2;

	private HashMap<Integer, Category> categories;

	/**
	 * Parallel to events: names.elementAt(i) labels events.elementAt(i).
	 */
	private Vector<String> names;
	private Vector<Vector<? extends Object>> events;
	/**
	 * Unfiltered source read by filterEvents; null until setDataToFilter is called.
	 */
	private Vector<String> namesToFilter;
	private Vector<Vector<? extends Object>> eventsToFilter;

	private LayoutInflater mInflater;
	private CompositeEventsUtils utils;

	/**
	 * When true, child items are CompositeCalendarEvent and rows use the planned/actual layout;
	 * otherwise they are CalendarEvent.
	 */
	boolean bCompositeMode;

	private ListView list;

	private Context mContext;

	/**
	 * Group index where the most recently merged data begins, or -1 after a full replace.
	 */
	private int lastIndex;

	/**
	 * One-shot request that the next setData consumes by asking the current view to go to the
	 * task.
	 */
	private boolean mIsForcedToScrollToCurrentDay;
	private boolean isEditing;

	/**
	 * The context must be a MainActivity, since it is cast for the database and the current view.
	 * Categories are loaded once, here.
	 */
	public TasksExpandableAdapter(Context context, ListView list) {
		this.mContext = context;
		this.list = list;
		this.events = new Vector<Vector<? extends Object>>();
		this.names = new Vector<String>();
		this.mInflater = LayoutInflater.from(context);
		this.categories = ((MainActivity) context).getDB().getAllCategories();
		this.mIsForcedToScrollToCurrentDay = false;
		this.lastIndex = -1;
		this.utils = new CompositeEventsUtils(context);

		// With empty vectors this yields zero sections and zero rows; checked stays null until
		// setData or setIsEditing runs with rows.
		updateIndexes();
	}

	public void setData(Vector<String> names,
			Vector<Vector<? extends Object>> events, int populateMode) {
		setData(names, events, populateMode, false);
	}

	public void setData(Vector<String> names,
			Vector<Vector<? extends Object>> events, int populateMode,
			boolean bComposite) {
		bCompositeMode = bComposite;

		// 0 replaces the data, 1 puts the incoming groups before the held ones, 2 puts them after;
		// any other value keeps the data but still recomputes indexes and resets checks.
		switch (populateMode) {
		case 0:
			this.names = names;
			this.events = events;
			// -1 marks a full replacement rather than a merge.
			this.lastIndex = -1;

			break;

		case 1:
			// The incoming vectors are cut just before the entry equal to the current first group
			// name, then the current data is appended. This changes the caller's vectors in place.
			if (this.names.size() > 0) {
				int pos = names.indexOf(this.names.elementAt(0));
				if (pos >= 0) {
					names.setSize(pos);
					events.setSize(pos);
				}

				// Held ["3 Jan 2020","4 Jan 2020"] and incoming ["1 Jan 2020","2 Jan 2020","3 Jan
				// 2020"]: incoming is cut to two entries, lastIndex becomes 2, and the result
				// lists all four days once.
				this.lastIndex = names.size();
				names.addAll(this.names);
				events.addAll(this.events);
			} else
				this.lastIndex = names.size();

			this.names = names;
			this.events = events;

			break;

		case 2:
			// The held vectors are cut just before the entry equal to the incoming first group
			// name, then the incoming data is appended. Vectors handed over earlier in mode 0 are
			// the same objects, so they change too.
			if (names.size() > 0) {

				// Held [A, B, C] and incoming [C, D]: held is cut to [A, B], lastIndex becomes 2,
				// result [A, B, C, D]. If the incoming first name is absent, nothing is cut.
				int pos = this.names.indexOf(names.elementAt(0));
				if (pos >= 0) {
					this.names.setSize(pos);
					this.events.setSize(pos);
				}

				this.lastIndex = this.names.size();
				this.names.addAll(names);
				this.events.addAll(events);
			} else
				this.lastIndex = this.names.size();

			break;
		}

		// recalculate indexes
		updateIndexes();

		// With zero rows the previous array is kept as it is.
		if (numItems > 0) {
			// reset check states
			checked = new boolean[numItems];
		}

		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				// The flag is cleared before the call, so one forceScroolToCurrentDay request
				// triggers at most one jump. runOnUiThread runs this at once on the UI thread,
				// otherwise it posts it.
				if (mIsForcedToScrollToCurrentDay) {

					mIsForcedToScrollToCurrentDay = false;
					((MainActivity) mContext).getCurrentView()
							.handleGoToTaskMenuItem();
				}
			}
		});
	}

	/**
	 * Returns the held vector itself, so changes made through it, or by a later mode 2 setData,
	 * show up on both sides.
	 */
	public Vector<String> getGroups() {
		return names;
	}

	Vector<Vector<? extends Object>> getChildItems() {
		return events;
	}

	/**
	 * Has no effect until the next setData call.
	 */
	public void forceScroolToCurrentDay() {
		mIsForcedToScrollToCurrentDay = true;
	}

	/**
	 * Must run after names or events change and before any position lookup, since every row
	 * mapping reads sectionsIndexes and numItems.
	 */
	private void updateIndexes() {
		numSections = names.size();

		sectionsIndexes = new ArrayList<Integer>(numSections);

		int count = 0;
		for (int i = 0; i < numSections; i++) {
			sectionsIndexes.add(count);
			// The 1 is the header; Math.max reserves the placeholder row for a group with no
			// events.
			count = count + 1 + Math.max(1, events.elementAt(i).size());
		}
		numItems = count;
	}

	/**
	 * Walks back from start to the nearest header and returns that header's flat position, not its
	 * group index; callers convert it with indexOf. With [0, 3, 5], start 4 gives 3. Position 0 is
	 * a header whenever any group exists, so valid positions never get -1.
	 */
	protected int findGroupIndex(int start) {
		for (int i = start; i >= 0; i--) {
			if (sectionsIndexes.contains(i))
				return i;
		}
		return -1;
	}

	/**
	 * Both arguments are in-group indexes, not flat positions.
	 */
	Object getChild(int groupPosition, int childPosition) {
		return events.elementAt(groupPosition).elementAt(childPosition);
	}

	public int getViewTypeCount() {
		return 3;
	}

	/**
	 * With [0, 3, 5] and group 1 empty, position 4 finds header 3, which is group 1; its size is
	 * 0, so the row is TYPE_EMPTY_TASK.
	 */
	public int getItemViewType(int position) {
		if (sectionsIndexes.contains(position)) {
			// is section
			return TYPE_SECTION;
		} else {
			int groupValue = findGroupIndex(position);
			int groupPos = sectionsIndexes.indexOf(groupValue);
			return events.elementAt(groupPos).size() > 0 ? TYPE_TASK
					: TYPE_EMPTY_TASK;
		}
	}

	public int getCount() {
		return numItems;
	}

	/**
	 * A header returns the group name String; any other row returns the event at its in-group
	 * index.
	 */
	public Object getItem(int position) {
		Object o = null;
		int itemType = getItemViewType(position);
		if (itemType == TYPE_SECTION) {
			o = names.elementAt(sectionsIndexes.indexOf(position));
		} else {
			int groupValue = findGroupIndex(position);
			int groupPos = sectionsIndexes.indexOf(groupValue);
			// Position 7 with header 5 gives child index 1.
			int childPos = position - groupValue - 1;
			o = events.elementAt(groupPos).elementAt(childPos);
		}
		return o;
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Returning false makes ListView ask isEnabled for each row, so headers and placeholders
	 * cannot be selected or clicked.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) == TYPE_TASK;
	}

	/**
	 * Builds one of three row kinds. ListView hands back recycled views only of the same view
	 * type, so header and placeholder TextViews keep the styling set when they were created.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;

		int type = getItemViewType(position);
		int groupValue = findGroupIndex(position);
		int groupIndex = sectionsIndexes.indexOf(groupValue);

		if (type == TYPE_SECTION) {
			TextView t;

			if (convertView == null || !(convertView instanceof TextView)) {
				t = new TextView(mContext);
				if (MainActivity.is_large_screen == true) {
					t.setBackgroundResource(R.color.table_header);
					t.setTextColor(Color.BLACK);
				} else {
					t.setBackgroundResource(R.drawable.task_color_field_1);
					t.setTextColor(Color.parseColor("#656565"));
				}
				t.setClickable(false);
				t.setFocusable(false);
				t.setTextSize(18);
				t.setPadding(20, 5, 5, 5);
			} else {
				t = (TextView) convertView;
			}

			// The name is split on single spaces; a day or year that is not numeric makes parseInt
			// throw NumberFormatException.
			String group = names.elementAt(groupIndex);
			String[] parts = group.split(" ");

			int day = Integer.parseInt(parts[0]);
			int month = MonthConstants.getMonthIndex(mContext, parts[1]);
			int year = Integer.parseInt(parts[2]);

			GregorianCalendar gcal = new GregorianCalendar(year, month, day);

			// DAY_OF_WEEK runs 1 (Sunday) to 7, so subtracting 1 gives 0..6.
			String dayOfWeek = DayOfWeekConstants.getDayName(mContext,
					gcal.get(Calendar.DAY_OF_WEEK) - 1);

			t.setText(dayOfWeek + " - " + group);
			v = t;
		} else if (type == TYPE_TASK) {
			if (bCompositeMode == true) {

				ViewHolderComposite holder;
				// A newly inflated row stores its view lookups in the tag, so a recycled row skips
				// findViewById.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.tablet_task_item,
							null);

					holder = new ViewHolderComposite();
					holder.checkboxLayout = (LinearLayout) convertView
							.findViewById(R.id.checkBoxLayout);
					holder.checkbox = (CheckBox) convertView
							.findViewById(R.id.checkBox1);
					holder.tvNum = (ImageView) convertView
							.findViewById(R.id.tvNum);
					holder.tvCalendarName = (TextView) convertView
							.findViewById(R.id.tvCalendarName);
					holder.tvEventName = (TextView) convertView
							.findViewById(R.id.tvEventName);

					View groupPlanned = convertView
							.findViewById(R.id.llTasksCellPlanned);
					holder.tvDurationPlanned = (TextView) groupPlanned
							.findViewById(R.id.tvDuration);
					holder.tvFromPlanned = (TextView) groupPlanned
							.findViewById(R.id.tvFrom);
					holder.tvToPlanned = (TextView) groupPlanned
							.findViewById(R.id.tvTo);

					holder.vgActualFirst = convertView
							.findViewById(R.id.llTasksCellActual);
					holder.tvDurationActual = (TextView) holder.vgActualFirst
							.findViewById(R.id.tvDuration);
					holder.tvFromActual = (TextView) holder.vgActualFirst
							.findViewById(R.id.tvFrom);
					holder.tvToActual = (TextView) holder.vgActualFirst
							.findViewById(R.id.tvTo);

					holder.vgActualSecond = convertView
							.findViewById(R.id.llTasksCellActualPlaceholder);

					holder.imgSync = (ImageView) convertView
							.findViewById(R.id.imgSync);
					holder.imgAlarm = (ImageView) convertView
							.findViewById(R.id.imgAlarm);
					holder.imgNote = (ImageView) convertView
							.findViewById(R.id.imgNote);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolderComposite) convertView.getTag();
				}

				// A composite item may lack its planned or its actual half; the name and category
				// come from planned when present, otherwise from actual.
				CompositeCalendarEvent event = (CompositeCalendarEvent) getItem(position);
				CalendarEvent eventPlanned = event.planned;
				CalendarEvent eventActual = event.actual;

				Category cat = categories.get(eventPlanned != null ? eventPlanned
						.getCategoryId() : eventActual.getCategoryId());
				// An unknown category id falls back to a category built on the spot with id
				// Integer.MIN_VALUE; it is not added to the map.
				if (cat == null) {
					cat = new Category(Integer.MIN_VALUE,
							mContext.getString(R.string.category_calendars),
							Constants.CALENDARS_CATEGORY_COLOR);
				}

				// The checkbox column shows only in edit mode. Clicking the layout toggles the
				// checkbox it carries in its tag.
				holder.checkboxLayout.setVisibility(isEditing ? View.VISIBLE
						: View.GONE);
				if (isEditing) {
					holder.checkboxLayout.setTag(holder.checkbox);
					holder.checkboxLayout.setOnClickListener(layoutListener);
				}
				// The tag is updated before setChecked, so the listener that setChecked fires on a
				// recycled row writes to this row's slot rather than the row's old slot.
				holder.checkbox.setTag(Integer.valueOf(position));
				holder.checkbox.setOnCheckedChangeListener(mCheckListener);
				holder.checkbox.setChecked(checked[position]);

				holder.tvNum.setBackgroundColor(cat.color);
				holder.tvCalendarName.setText(cat.name);
				holder.tvEventName
						.setText((eventPlanned != null ? eventPlanned
								.getDescription() : eventActual
								.getDescription()));

				// A repeat of 0 shows the plain sync icon, a valid reminder shows the active
				// alarm, and non-empty notes show the active note. Actual-only items always get
				// the plain sync and alarm icons.
				if (eventPlanned != null) {
					holder.imgSync
							.setImageResource(eventPlanned.getRepeat() == 0 ? R.drawable.task_bar_icon_sync
									: R.drawable.task_bar_icon_sync_active);
					holder.imgAlarm
							.setImageResource(eventPlanned.getRemindValid() ? R.drawable.task_bar_icon_alarm_active
									: R.drawable.task_bar_icon_alarm);
					holder.imgNote
							.setImageResource(eventPlanned.getNotes() == null
									|| eventPlanned.getNotes().length() <= 0 ? R.drawable.task_bar_icon_note
									: R.drawable.task_bar_icon_note_active);
				} else {
					holder.imgSync.setImageResource(R.drawable.task_bar_icon_sync);
					holder.imgAlarm.setImageResource(R.drawable.task_bar_icon_alarm);
					holder.imgNote
							.setImageResource(eventActual.getNotes() == null
									|| eventActual.getNotes().length() <= 0 ? R.drawable.task_bar_icon_note
									: R.drawable.task_bar_icon_note_active);
				}

				// A missing planned half is drawn from a blank CalendarEvent, so the planned
				// columns are still refreshed on a recycled row.
				if (eventPlanned != null)
					utils.setup3LinesTask(eventPlanned, holder.tvFromPlanned,
							holder.tvToPlanned, holder.tvDurationPlanned);
				else
					utils.setup3LinesTask(new CalendarEvent(),
							holder.tvFromPlanned, holder.tvToPlanned,
							holder.tvDurationPlanned);

				// After this replacement eventActual is non-null, so the actual block is always
				// shown and its placeholder hidden.
				if (eventActual == null)
					eventActual = new CalendarEvent();

				if (eventActual != null) {
					holder.vgActualFirst.setVisibility(View.VISIBLE);
					holder.vgActualSecond.setVisibility(View.GONE);

					utils.setup3LinesTask(eventActual, holder.tvFromActual,
							holder.tvToActual, holder.tvDurationActual);
					
				}
				v = convertView;

			} else {

				ViewHolder holder;
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.task_item, null);

					holder = new ViewHolder();
					holder.checkboxLayout = (LinearLayout) convertView
							.findViewById(R.id.checkBoxLayout);
					holder.checkbox = (CheckBox) convertView
							.findViewById(R.id.checkBox1);
					holder.tvNum = (TextView) convertView
							.findViewById(R.id.tvNum);
					holder.tvCalendarName = (TextView) convertView
							.findViewById(R.id.tvCalendarName);
					holder.tvEventName = (TextView) convertView
							.findViewById(R.id.tvEventName);
					holder.imgSync = (ImageView) convertView
							.findViewById(R.id.imgSync);
					holder.imgAlarm = (ImageView) convertView
							.findViewById(R.id.imgAlarm);
					holder.imgNote = (ImageView) convertView
							.findViewById(R.id.imgNote);
					holder.tvDuration = (TextView) convertView
							.findViewById(R.id.tvDuration);
					holder.tvFrom = (TextView) convertView
							.findViewById(R.id.tvFrom);
					holder.tvTo = (TextView) convertView
							.findViewById(R.id.tvTo);
					holder.imgActual = (ImageView) convertView
							.findViewById(R.id.imgTriangle);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				// Same mapping as getItem: offset from the header, minus the header row itself.
				int childPos = position - groupValue - 1;

				CalendarEvent event = (CalendarEvent) getChild(groupIndex,
						childPos);
				Category cat = categories.get(event.getCategoryId());
				if (cat == null) {
					cat = new Category(Integer.MIN_VALUE,
							mContext.getString(R.string.category_calendars),
							Constants.CALENDARS_CATEGORY_COLOR);
				}

				holder.checkboxLayout.setVisibility(isEditing ? View.VISIBLE
						: View.GONE);
				if (isEditing) {
					holder.checkboxLayout.setTag(holder.checkbox);
					holder.checkboxLayout.setOnClickListener(layoutListener);
				}
				holder.checkbox.setTag(Integer.valueOf(position));
				holder.checkbox.setOnCheckedChangeListener(mCheckListener);
				holder.checkbox.setChecked(checked[position]);

				// The badge runs from a darker shade at the bottom to the category color at the
				// top; a brightness of 1.0 becomes 0.8.
				float[] hsv = new float[3];
				Color.colorToHSV(cat.color, hsv);
				hsv[2] *= 0.8f; // value component
				int darkColor = Color.HSVToColor(hsv);
				holder.tvNum
						.setBackgroundDrawable(new GradientDrawable(
								GradientDrawable.Orientation.BOTTOM_TOP,
								new int[] { darkColor, cat.color }));
				holder.tvCalendarName.setText(cat.name);
				holder.tvEventName.setText(event.getDescription());
				holder.imgSync
						.setImageResource(event.getRepeat() == 0 ? R.drawable.task_bar_icon_sync
								: R.drawable.task_bar_icon_sync_active);
				holder.imgAlarm
						.setImageResource(event.getRemindValid() ? R.drawable.task_bar_icon_alarm_active
								: R.drawable.task_bar_icon_alarm);
				holder.imgNote
						.setImageResource(event.getNotes() == null
								|| event.getNotes().length() <= 0 ? R.drawable.task_bar_icon_note
								: R.drawable.task_bar_icon_note_active);
				// INVISIBLE hides the marker but keeps its space, so the row layout does not
				// shift.
				holder.imgActual
						.setVisibility(event.getIsPlanned() == -1 ? View.INVISIBLE
								: View.VISIBLE);

				long lStartDate = event.getStartDate();
				long lEndDate = event.getEndDate();

				Calendar calendar = Calendar.getInstance(TimeZone.getDefault());

				// see if it needs AM/PM

				String formatString;
				if (DateFormat.is24HourFormat(mInflater.getContext())) {
					formatString = "kk:mm";
				} else {
					formatString = "hh:mm a";
				}

				// Both branches set visibility, which restores the view in a recycled row.
				if (event.getStartValid()) {
					calendar.setTimeInMillis(lStartDate);
					holder.tvFrom
							.setText(DateFormat.format(formatString,
									calendar.getTime()));
					holder.tvFrom.setVisibility(View.VISIBLE);
				} else {
					holder.tvFrom.setText(R.string.time_invalid);
					holder.tvFrom.setVisibility(View.VISIBLE);
				}
				if (event.getEndValid()) {
					calendar.setTimeInMillis(lEndDate);
					holder.tvTo.setText(DateFormat.format(formatString,
							calendar.getTime()));
					holder.tvTo.setVisibility(View.VISIBLE);
				} else {
					holder.tvTo.setText(R.string.time_invalid);
					holder.tvTo.setVisibility(View.VISIBLE);
				}
				// The calendar still holds the end time from above, so end fields are read before
				// it is reset to the start. Only wall-clock hours and minutes are used: 22:45 to
				// 01:10 gives minutes -35 → 25 with one hour borrowed, hours 1-22-1 = -22 → 2, so
				// "02:25". Spans over a day wrap modulo 24 hours.
				if (event.getStartValid() && event.getEndValid()) {
					int endHour = calendar.get(Calendar.HOUR_OF_DAY);
					int endMinute = calendar.get(Calendar.MINUTE);
					calendar.setTimeInMillis(lStartDate);
					int startHour = calendar.get(Calendar.HOUR_OF_DAY);
					int startMinute = calendar.get(Calendar.MINUTE);

					int dMinutes = endMinute - startMinute;
					int dHours = endHour - startHour;

					if (dMinutes < 0) {
						dMinutes += 60;
						dHours--;
					}

					if (dHours < 0) {
						dHours += 24;
					}

					String duration = String.format("%02d:%02d", dHours,
							dMinutes);

					holder.tvDuration.setText(duration);
					holder.tvDuration.setVisibility(View.VISIBLE);
				} else {
					holder.tvDuration.setText(R.string.time_invalid);
					holder.tvDuration.setVisibility(View.VISIBLE);
				}

				v = convertView;
			}

		} else {
			// Placeholder for a group with no events; its text is fixed and it is disabled through
			// isEnabled.
			TextView t;

			if (convertView == null || !(convertView instanceof TextView)) {
				t = new TextView(mContext);
				t.setTextColor(Color.WHITE);
				t.setClickable(false);
				t.setFocusable(false);
				t.setTextSize(16);
				t.setPadding(20, 5, 5, 5);
			} else {
				t = (TextView) convertView;
			}
			t.setText("No tasks");
			v = t;
		}

		return v;
	}

	/**
	 * Cached child views of one task_item row, kept in that row's tag.
	 */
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

	/**
	 * Composite row cache; vgActualFirst holds the actual times and vgActualSecond is the block
	 * shown instead of them.
	 */
	class ViewHolderComposite {
		LinearLayout checkboxLayout;
		CheckBox checkbox;
		ImageView tvNum;
		TextView tvCalendarName;
		TextView tvEventName;
		ImageView imgSync;
		ImageView imgAlarm;
		ImageView imgNote;
		public TextView tvDurationPlanned;
		public TextView tvFromPlanned;
		public TextView tvToPlanned;
		public View vgActualFirst;
		public TextView tvDurationActual;
		public TextView tvFromActual;
		public TextView tvToActual;
		public View vgActualSecond;
	}

	/**
	 * Counts groups, not flat rows; getCount gives the row total.
	 */
	public int getGroupCount() {
		return names.size();
	}

	public String getGroup(int i) {
		return names.elementAt(i);
	}

	/**
	 * Flat position of the group's header, for example to scroll to it; -1 when the name is not
	 * held.
	 */
	public int getGroupPosition(String groupName) {
		int idx = names.indexOf(groupName);
		return idx >= 0 ? sectionsIndexes.get(idx) : -1;
	}

	/**
	 * Writes to whichever checked array is current, at the flat position getView stored in the
	 * tag.
	 */
	private CompoundButton.OnCheckedChangeListener mCheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int tag = ((Integer) buttonView.getTag()).intValue();
			checked[tag] = isChecked;
		}
	};

	/**
	 * Toggling the tagged checkbox fires mCheckListener, so the click is recorded in checked.
	 */
	private View.OnClickListener layoutListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			CheckBox checkbox = (CheckBox) v.getTag();
			checkbox.setChecked(!checkbox.isChecked());
		}
	};

	/**
	 * Switching modes clears every check when there are rows. The new checkbox visibility appears
	 * as rows are next bound.
	 */
	public void setIsEditing(boolean isEditing) {
		this.isEditing = isEditing;

		int numTasks = getCount();
		if (numTasks > 0)
			checked = new boolean[numTasks];
	}

	/**
	 * Headers and placeholders have no checkbox, so only task slots can be true; each checked item
	 * is cast to CalendarEvent.
	 */
	public ArrayList<CalendarEvent> getCheckedEvents() {
		ArrayList<CalendarEvent> ret = new ArrayList<CalendarEvent>();
		int numItems = getCount();
		for (int i = 0; i < numItems; i++) {
			if (checked[i] == true) {
				CalendarEvent item = (CalendarEvent) getItem(i);
				ret.add(item);
			}
		}
		return ret;
	}

	/**
	 * Same scan as getCheckedEvents, casting each checked item to CompositeCalendarEvent.
	 */
	public ArrayList<CompositeCalendarEvent> getCompositeCheckedEvents() {
		ArrayList<CompositeCalendarEvent> ret = new ArrayList<CompositeCalendarEvent>();
		int numItems = getCount();
		for (int i = 0; i < numItems; i++) {
			if (checked[i] == true) {
				CompositeCalendarEvent item = (CompositeCalendarEvent) getItem(i);
				ret.add(item);
			}
		}
		return ret;
	}

	public boolean isCompositeMode() {
		return bCompositeMode;
	}

	/**
	 * Matching lowercases each description but not the filter, so only a lowercase filter matches
	 * regardless of case; an empty filter keeps every event. Groups with no match are dropped, so
	 * the result never has placeholder rows. setDataToFilter must have run first.
	 */
	public void filterEvents(String filter) {
		Vector<String> filteredNames = new Vector<String>();
		Vector<Vector<? extends Object>> filteredEvents = new Vector<Vector<? extends Object>>();

		if (isCompositeMode()) {

			for (int i = 0; i < eventsToFilter.size(); i++) {
				Vector<CompositeCalendarEvent> calEvents = (Vector<CompositeCalendarEvent>) eventsToFilter
						.elementAt(i);

				if (calEvents.size() > 0) {
					Vector<CompositeCalendarEvent> tmpEvents = new Vector<CompositeCalendarEvent>();
					for (CompositeCalendarEvent event : calEvents) {
						// Matches on the same description that getView shows: planned when
						// present, otherwise actual.
						CalendarEvent shown = event.planned != null ? event.planned
								: event.actual;
						if (shown.getDescription().toLowerCase()
								.contains(filter)) {
							tmpEvents.add(event);
						}
					}

					if (tmpEvents.size() > 0) {
						filteredEvents.add(tmpEvents);
						filteredNames.add(namesToFilter.get(i));
					}

				}
			}

		} else {
			for (int i = 0; i < eventsToFilter.size(); i++) {
				Vector<CalendarEvent> calEvents = (Vector<CalendarEvent>) eventsToFilter
						.elementAt(i);

				if (calEvents.size() > 0) {
					Vector<CalendarEvent> tmpEvents = new Vector<CalendarEvent>();
					for (CalendarEvent event : calEvents) {
						if (event.getDescription().toLowerCase()
								.contains(filter)) {
							tmpEvents.add(event);
						}
					}

					if (tmpEvents.size() > 0) {
						filteredEvents.add(tmpEvents);
						filteredNames.add(namesToFilter.get(i));
					}

				}
			}
		}

		// A full replace whose composite flag comes from MainActivity.is_large_screen, not from
		// the current mode.
		setData(filteredNames, filteredEvents, 0,
				MainActivity.is_large_screen);

		notifyDataSetChanged();
	}

	/**
	 * Keeps references to the given vectors, so changes made to them later show up in the next
	 * filterEvents call.
	 */
	public void setDataToFilter(Vector<String> names,
			Vector<Vector<? extends Object>> events) {
		this.namesToFilter = names;
		this.eventsToFilter = events;
	}

}
