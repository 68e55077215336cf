package com.jalreza.android.schedule.data;

import android.graphics.Color;

/**
 * A task category, a row of available_tasks_table. Every constructor fills both the ARGB colour
 * and its red, green and blue parts.
 */
public class Category implements Checkable {

	public int id;
	public String name;
	public int color;
	public int red;
	public int green;
	public int blue;
	public int sortKey;

	private boolean checked = false;

	public Category(int id, String name, int color) {
		this(id, name, color, 0);
	}

	public Category(int id, String name, int color, int sortKey) {
		this.id = id;
		this.name = name;
		this.color = color;
		this.red = Color.red(color);
		this.green = Color.green(color);
		this.blue = Color.blue(color);
		this.sortKey = sortKey;
	}

	public Category(int id, String name, int red, int green, int blue, int sortKey) {
		this(id, name, Color.rgb(red, green, blue), sortKey);
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean isChecked) {
		checked = isChecked;
	}

	public void toggleChecked() {
		checked = !checked;
	}

	public String getLabel() {
		return name;
	}
}
