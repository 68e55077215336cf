/*
 * An EditText that clears its own focus whenever the back key reaches it ahead of the input
 * method, then lets normal back handling go on.
 */
package com.jalreza.android.schedule.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

// Custom edittext that drops focus when the back button is pressed
public class EditTextWithSoftKeyboard extends EditText {

	public EditTextWithSoftKeyboard(Context context) {
        super(context);
	}

	public EditTextWithSoftKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
	}

	public EditTextWithSoftKeyboard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
	}


    public interface EllipsizeListener {
        void ellipsizeStateChanged(boolean ellipsized);
    }
	
	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		// The key action is not checked, so focus is cleared on both the down and the up event.
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode())
			clearFocus();
		
		return super.dispatchKeyEventPreIme(event);
	}
	
}
