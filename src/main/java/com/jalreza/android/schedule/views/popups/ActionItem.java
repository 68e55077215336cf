package com.jalreza.android.schedule.views.popups;

import android.graphics.drawable.Drawable;

/**
 * One button of a QuickAction popup.
 */
public class ActionItem {

	private String title;
	private Drawable icon;
	private boolean selected;
	private int actionId;
	/** A sticky item leaves the popup open after it is tapped. */
	private boolean sticky;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}

	public boolean isSelected() {
		return selected;
	}

	public int getActionId() {
		return actionId;
	}

	public boolean isSticky() {
		return sticky;
	}
}
