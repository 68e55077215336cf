/*
 * Shows each ChartBarItem as a list row with its name and a planned and an actual bar, each with a
 * percentage label. A single isExpanded flag picks the row layout for every position and, when
 * set, right-aligns the planned bar and its label. Rows are cached through a ViewHolder kept in
 * the view's tag. The list given to the constructor is held by reference, and setItems clears and
 * refills that same list.
 */
package com.jalreza.android.schedule.charts;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalreza.android.schedulelib.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ChartsTabletBarListAdapter extends BaseAdapter {
	
	List<ChartBarItem> items;
	
	private final int ITEM_TYPE_COLLAPSED = 0;
	private final int ITEM_TYPE_EXPANDED = 1;
	
	private boolean isExpanded;
	private LayoutInflater mInflater;
	private Context mContext;
	
    class ViewHolder {
    	TextView name;
    	TextView plannedPercents;
    	ChartsProgressBar plannedBar;
    	TextView actualPercents;
    	ChartsProgressBar actualBar;
     }
    
	public ChartsTabletBarListAdapter(List<ChartBarItem> items, boolean isExpanded, Context context) {
		super();
		this.items = items;
		this.isExpanded = isExpanded;
		this.mContext = context;
		this.mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setItems(Collection<ChartBarItem> items) {
		if (this.items == null) this.items = new ArrayList<ChartBarItem>();
		// Copying first matters when items is this very list: clearing before copying would leave
		// the adapter empty.
		List<ChartBarItem> copy = new ArrayList<ChartBarItem>(items);
		this.items.clear();
		this.items.addAll(copy);
	}

	public boolean isExpanded() {
		return isExpanded;
	}

	public void setExpanded(boolean isExpanded) {
		// Only stores the flag; getItemViewType and getView read it on the next layout pass.
		this.isExpanded = isExpanded;
	}
    
    @Override
    public int getViewTypeCount() {
    	// One type per layout, collapsed and expanded; all rows share the same type at any time.
    	return 2;
    }
    
    @Override
    public int getItemViewType(int position) {
    	return this.isExpanded() ? ITEM_TYPE_EXPANDED : ITEM_TYPE_COLLAPSED;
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
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}
		    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // An untagged view is treated like a missing one and a fresh row is inflated.
        if (convertView == null || convertView.getTag() == null) {
        	convertView = mInflater.inflate(this.isExpanded() ? R.layout.tablet_chart_bar_expanded : R.layout.tablet_chart_bar_collapsed, null);
        	holder = new ViewHolder();
	    	holder.name = (TextView) convertView.findViewById(R.id.tvChartName);
	    	// Both tabs use the same child ids tvPercents and bar, so each is looked up inside its
	    	// own tab.
	    	View plannedTab = (View) convertView.findViewById(R.id.tabPlanned);
	    	holder.plannedPercents = (TextView) plannedTab.findViewById(R.id.tvPercents);
	    	holder.plannedBar = (ChartsProgressBar) plannedTab.findViewById(R.id.bar);
	    	View actualTab = (View) convertView.findViewById(R.id.tabActual);
	    	holder.actualPercents = (TextView) actualTab.findViewById(R.id.tvPercents);
	    	holder.actualBar = (ChartsProgressBar) actualTab.findViewById(R.id.bar);
	    	
	    	// Expects the label to sit in a FrameLayout; in expanded rows it hugs the right edge,
	    	// matching the right-aligned planned bar.
	    	FrameLayout.LayoutParams lparams = (FrameLayout.LayoutParams) holder.plannedPercents.getLayoutParams();
	    	if(this.isExpanded()) {
	    		lparams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
	    	}
	    	else {
	    		lparams.gravity = Gravity.CENTER_VERTICAL;
	    	}
	    	holder.plannedPercents.setLayoutParams(lparams);
	    	
        	convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        final ChartBarItem item = getItem(position);
        holder.name.setText(item.name);
        // For example 35 shows as "35 %".
        holder.plannedPercents.setText(""+item.percentsPlanned+" %");
        holder.plannedBar.setColor(item.colorPlanned);
        holder.actualPercents.setText(""+item.percentsActual+" %");
        holder.actualBar.setColor(item.colorActual);
        holder.plannedBar.setPercents(item.percentsPlanned);
        holder.actualBar.setPercents(item.percentsActual);
        // Only the planned bar follows the mode; the actual bar is never set and stays
        // left-aligned.
        holder.plannedBar.setIsRightAligned(this.isExpanded()); 

        return convertView;
    }
}
