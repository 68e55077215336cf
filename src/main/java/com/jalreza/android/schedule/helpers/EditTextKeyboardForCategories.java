/*
 * An EditText that, when the back key is released while it still gets the key ahead of the input
 * method, fires its own editor action with IME_ACTION_NONE, so an editor-action listener can treat
 * back as ending the edit.
 */
package com.jalreza.android.schedule.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

/**
 * Custom edittext to handle back button pressed
 *
 */
public class EditTextKeyboardForCategories extends EditText {

	public EditTextKeyboardForCategories(Context context) {
        super(context);
	}

	public EditTextKeyboardForCategories(Context context, AttributeSet attrs) {
        super(context, attrs);
	}

	public EditTextKeyboardForCategories(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		// Only the key release fires the action, so one press triggers it once. The event still
		// goes on to the superclass for normal back handling.
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
	       if (event.getAction() == KeyEvent.ACTION_UP) {
	    	   onEditorAction(EditorInfo.IME_ACTION_NONE);
	       }
	    }

		return super.dispatchKeyEventPreIme(event);
	}

}
