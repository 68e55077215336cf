package com.jalreza.android.schedule.helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * A CheckBox whose text is drawn in the app's MyriadPro font from the assets.
 */
public class CustomFontCheckBox extends CheckBox {

	/** Loaded once; a screen holds many of these boxes. */
	private static Typeface myriad;

	public CustomFontCheckBox(Context context) {
		super(context);
		applyFont(context);
	}

	public CustomFontCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFont(context);
	}

	public CustomFontCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyFont(context);
	}

	private void applyFont(Context context) {
		if (myriad == null) {
			myriad = Typeface.createFromAsset(context.getAssets(), "fonts/MyriadPro_Regular.otf");
		}
		setTypeface(myriad);
	}
}
