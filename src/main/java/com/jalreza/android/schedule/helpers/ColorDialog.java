/*
 * Asks for a category title and color in an AlertDialog and passes both to a ColorDialogListener.
 * A ColorPickerView starts at the given color and writes every change into colValue. The title
 * field starts with the given text and takes focus with the soft keyboard forced open.
 * setPositiveButton reports the color and the title as typed, unless the title is blank.
 */
package com.jalreza.android.schedule.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.jalreza.android.schedule.Constants;
import com.jalreza.android.schedulelib.R;

public class ColorDialog extends AlertDialog {

	private Context context;

	private View colorDialogView;

	private ColorPickerView cpv;

	private EditText etTitle;

	private int colValue = Constants.CALENDARS_CATEGORY_COLOR;
	private String titleValue = "";

	private final ColorDialogListener colorListener;

	public ColorDialog(Context appContext, int colorValue, String title, ColorDialogListener colorListener) {
		super(appContext);
		this.context = appContext;
		this.colValue = colorValue;
		this.titleValue = title;
		this.colorListener = colorListener;
		buildDialog();
	}

	private void buildDialog() {
		LayoutInflater lf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		colorDialogView = lf.inflate(R.layout.color_dialog, null);

		ColorPickerView.OnColorChangedListener colorChangedListener = new ColorPickerView.OnColorChangedListener() {
			public void colorChanged(int color) {
				colValue = color;
			}
		};

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);

		Display display = wm.getDefaultDisplay();
		int screen_height = display.getHeight();
		// The picker gets 18 percent of the screen height in pixels, with integer division; a
		// 1280-pixel screen gives 1280 * 18 / 100 = 230.
		int picker_size = (int) (screen_height * 18) / 100;

		cpv = (ColorPickerView) colorDialogView.findViewById(R.id.colorpicker);

		// adjust color picker size
		scaleColorPickerView(picker_size);

		// Seeds the picker with the starting color; until the user changes it, colValue keeps the
		// constructor value.
		cpv.setCenterColor(colValue);

		cpv.setOnColorChangedListener(colorChangedListener);

		etTitle = (EditText) colorDialogView.findViewById(R.id.etDialogCategoryTitle);
		etTitle.setText(titleValue);
		etTitle.requestFocus();

		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED keeps the keyboard up for typing the title as soon as the dialog appears.
		imm.showSoftInput(etTitle, InputMethodManager.SHOW_FORCED);

		setTitle(context.getString(R.string.popup_arrange_category));

		setView(colorDialogView);
	}

	public void setPositiveButton() {

		super.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.settings_set), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				// Read at click time so the latest edits count; colValue already follows the
				// picker.
				titleValue = etTitle.getText().toString();
				// Rejects an empty title or one made only of whitespace.
				if (titleValue.trim().isEmpty()) {
					// A blank title shows a centered toast instead of calling the listener; a
					// title that isn't blank is passed on untrimmed, with its spaces kept.
					Toast toast = Toast.makeText(context.getApplicationContext(), R.string.settings_categories_noname_message,
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					colorListener.onClick(colValue, titleValue);
					dismiss();
				}
			}
		});

	}

	public void setNegativeButton() {

		super.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.settings_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
		});
	}

	/**
	 * Public so callers can resize the picker later; invalidate redraws it at the new scale.
	 */
	public void scaleColorPickerView(int picker_size) {
		cpv.setPickerScale(picker_size);
		cpv.invalidate();
	}

	public interface ColorDialogListener {
		public void onClick(int colorValue, String title);
	}
}
