package com.jalreza.android.schedule.helpers;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that tells its listener when the soft keyboard appears or disappears. The
 * keyboard is taken as shown when it hides more than a quarter of the window.
 */
public class LinearLayoutThatDetectsSoftKeyboard extends LinearLayout {

	public interface Listener {
		public void onSoftKeyboardShown(boolean isShowing);
	}

	private Listener listener;

	private boolean keyboardShown = false;

	public LinearLayoutThatDetectsSoftKeyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The visible frame shrinks by the keyboard's height while the window keeps its height.
		Rect visible = new Rect();
		getWindowVisibleDisplayFrame(visible);
		int windowHeight = getRootView().getHeight();
		boolean shown = windowHeight > 0 && windowHeight - visible.bottom > windowHeight / 4;
		if (shown != keyboardShown) {
			keyboardShown = shown;
			if (listener != null) {
				listener.onSoftKeyboardShown(shown);
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
