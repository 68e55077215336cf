/*
 * Shows categories as rows with a color swatch, a name field and a checkbox. The map holds the
 * categories and the key array sets the row order. Clicking any of the three views in a row
 * toggles that category, and if it becomes checked all others are unchecked, so a check leaves at
 * most one checked. The checked flags are changed in place on the shared map. Rows are recycled
 * through a ViewHolder, and each bind stores the category's sortKey in the view tags. The click
 * listener uses that sortKey as the map key.
 */
package com.jalreza.android.schedule.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.jalreza.android.schedule.MainActivity;
import com.jalreza.android.schedule.data.Category;
import com.jalreza.android.schedulelib.R;

import java.util.HashMap;

public class CategoriesAdapter extends BaseAdapter {
	private HashMap<Integer, Category> allCategories;
	/**
	 * Position i shows allCategories.get(allCategoryKeys[i]); a key missing from the map gives a
	 * null item and getView then fails.
	 */
	private Integer[] allCategoryKeys;
    private Context context;
    private LayoutInflater inflater;

	public CategoriesAdapter(Context context, HashMap<Integer, Category> allCategories, Integer[] allCategoryKeys) {
		this.context = context;
		this.allCategories = allCategories;
		this.allCategoryKeys = allCategoryKeys;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Unchecks every category except the one keyed intEventAction. The Integer key is unboxed for
	 * the comparison, so it compares numbers, not references.
	 */
	private void uncheckAllCategories(int intEventAction) {
		for(int i=0;i<allCategoryKeys.length;i++) {
			if(allCategoryKeys[i]==intEventAction) {
				continue;
			} else {
				allCategories.get(allCategoryKeys[i]).setChecked(false);
			}
		}
	}

	@Override
	public int getCount() {
		return allCategoryKeys.length;
	}

	@Override
	public Object getItem(int position) {
		return allCategories.get(allCategoryKeys[position]);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}
	
	class ViewHolder {
        Button btnCategoryColor;
        EditText etCategoryName;
        CheckBox cbCategory;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
        // A recycled view without a holder tag is inflated anew, as in the calendars adapter.
        if (convertView == null || convertView.getTag() == null) {
        	convertView = inflater.inflate(MainActivity.getLayoutID(R.layout.categories_list_item, R.layout.tablet_categories_list_item),
        			parent, false);
        	holder = new ViewHolder();
        	holder.btnCategoryColor = (Button)convertView.findViewById(R.id.btnCategoryColor);
        	holder.etCategoryName = (EditText)convertView.findViewById(R.id.etCategoryName);
        	holder.cbCategory = (CheckBox)convertView.findViewById(R.id.cbCategoriesListItem);
        	
        	// Created once per inflated row and shared by the checkbox, name and color button; the
        	// key comes from the clicked view's tag, which getView rewrites on each bind.
        	View.OnClickListener cbCategoryClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag is the category's sortKey and is used as a map key, so each
					// category's sortKey must equal the key it is stored under.
					Integer intTag = (Integer)v.getTag();
					allCategories.get(intTag).toggleChecked();
					// Only checking a category clears the others. Unchecking leaves every category
					// unchecked. Either way the rows are refreshed.
					if(allCategories.get(intTag).isChecked()) {
						uncheckAllCategories(intTag);
					} 					
					notifyDataSetChanged();
				}
			};
			holder.cbCategory.setOnClickListener(cbCategoryClickListener);
			holder.etCategoryName.setOnClickListener(cbCategoryClickListener);
			holder.btnCategoryColor.setOnClickListener(cbCategoryClickListener);
        	
        	convertView.setTag(holder);
        } else
        	holder = (ViewHolder)convertView.getTag();
        
        Category category = (Category)getItem(position);
        
        int intRed = category.red;
		int intGreen = category.green;
		int intBlue = category.blue;
		// Color.rgb expects each component in 0..255.
		int intColor = Color.rgb(intRed, intGreen, intBlue);
		
		// Builds a bottom-to-top gradient from a darker shade to the true color. Pure red
		// (255,0,0) has HSV value 1.0; scaling by 0.8 gives roughly (204,0,0) at the bottom.
		float[] hsv = new float[3];
		Color.colorToHSV(intColor, hsv);
		hsv[2] *= 0.8f; // value component
		int intDarkColor = Color.HSVToColor(hsv);
		final int colors[] = {
				intDarkColor, intColor
		};
		GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
		holder.btnCategoryColor.setBackgroundDrawable(gradientDrawable);
        
        // Not focusable but clickable, so tapping the name toggles the category instead of editing
        // it.
        holder.etCategoryName.setFocusable(false);
        holder.etCategoryName.setText(category.name);
        holder.etCategoryName.setClickable(true);
        holder.etCategoryName.setTag(category.sortKey);
        holder.cbCategory.setTag(category.sortKey);
        // Checked state is read from the map on every bind, so recycled rows show the current
        // flag.
        holder.cbCategory.setChecked(allCategories.get(category.sortKey).isChecked());
        holder.btnCategoryColor.setTag(category.sortKey);
        holder.btnCategoryColor.setClickable(true);        

    return convertView;
	}

}
