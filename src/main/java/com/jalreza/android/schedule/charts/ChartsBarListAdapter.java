/*
 * Feeds a list with one row per ChartBarItem. Each row shows the item's name, its planned
 * percentage as text, and a progress bar coloured and filled from the same planned values. Rows
 * are inflated once and then recycled through a ViewHolder kept in the view's tag, so findViewById
 * runs only for new views. The adapter keeps the caller's list itself, and setItems changes that
 * list rather than replacing it.
 */
package com.jalreza.android.schedule.charts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalreza.android.schedulelib.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Phone twin of ChartsTabletBarListAdapter: one bar per row, drawn from the planned values of each
 * item.
 */
public class ChartsBarListAdapter extends BaseAdapter {

	List<ChartBarItem> items;

	private LayoutInflater mInflater;

	class ViewHolder {
		TextView name;
		TextView percents;
		ChartsProgressBar bar;
	}

	public ChartsBarListAdapter(List<ChartBarItem> items, Context context) {
		super();
		this.items = items;
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Refills the current list in place, creating it if none exists.
	 */
	public void setItems(Collection<ChartBarItem> items) {
		if (this.items == null) this.items = new ArrayList<ChartBarItem>();
		// The copy is taken before clearing because the argument may be this same list, which
		// clear would otherwise empty before addAll.
		List<ChartBarItem> copy = new ArrayList<ChartBarItem>(items);
		this.items.clear();
		this.items.addAll(copy);
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public ChartBarItem getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids never tell items apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.chart_bar_item, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.tvChartName);
			holder.percents = (TextView) convertView.findViewById(R.id.tvPercents);
			holder.bar = (ChartsProgressBar) convertView.findViewById(R.id.bar);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final ChartBarItem item = getItem(position);
		holder.name.setText(item.name);
		holder.percents.setText("" + item.percentsPlanned + " %");
		holder.bar.setColor(item.colorPlanned);
		holder.bar.setPercents(item.percentsPlanned);
		return convertView;
	}
}
